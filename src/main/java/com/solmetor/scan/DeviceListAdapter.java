/*
 * Shows Bluetooth devices in a RecyclerView, one row per device with its name and address, and
 * passes a tapped row's device and view to an ItemClickListener. The device list belongs to the
 * caller: addDevice appends to that same list unless an equal device is already in it, and
 * removeDeviceList empties it. Neither method notifies the adapter, so the caller must call a
 * notify method before the rows change on screen.
 */
package com.solmetor.scan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmetor.R;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.MyViewHolder> {

    /**
     * Looks up the four row views once, when the row is inflated, so later binds don't search the
     * layout again.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView deviceName;
        private TextView deviceMac;
        private ProgressBar progressBar;
        private ImageView imageView;

        MyViewHolder(View itemView) {
            super(itemView);
            deviceName = itemView.findViewById(R.id.text_device_name);
            deviceMac = itemView.findViewById(R.id.text_device_mac);
            progressBar = itemView.findViewById(R.id.progress_bar);
            imageView = itemView.findViewById(R.id.image_device_icon);
        }

        void bind(final ItemClickListener listener, final BluetoothDevice bluetoothDevice) {
            // A new listener replaces the old one on each bind, so a recycled row reports the
            // device it was bound to last.
            itemView.setOnClickListener(view -> listener.onItemClickListener(bluetoothDevice, itemView));
        }
    }

    /**
     * This is the caller's list instance, so additions and clears here are visible to the caller
     * as well.
     */
    private List<BluetoothDevice> deviceList;
    private Context context;
    private ItemClickListener listener;

    public DeviceListAdapter(Context context, List<BluetoothDevice> devices, ItemClickListener listener) {
        this.deviceList = devices;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Scans the whole list and compares with equals. For example, with [A, B], adding B leaves two
     * entries, while adding C makes three.
     */
    public void addDevice(BluetoothDevice device) {
        boolean add = true;
        for (BluetoothDevice d : deviceList) {
            if (device.equals(d)) {
                add = false;
            }
        }
        if (add) {
            deviceList.add(device);
        }
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.deviceName.setText(deviceList.get(position).getName());
        holder.deviceMac.setText(deviceList.get(position).getAddress());
        // Both views are hidden on every bind, so a recycled row never shows them.
        holder.progressBar.setVisibility(View.GONE);
        holder.imageView.setVisibility(View.GONE);
        holder.bind(listener, deviceList.get(position));
    }

    @Override
    public DeviceListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_ble_device, parent, false));
    }

    public void removeDeviceList() {
        // A null list is skipped. Otherwise the list is cleared in place rather than replaced.
        if (deviceList != null) {
            deviceList.clear();
        }
    }
}
