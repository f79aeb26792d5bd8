/*
 * Callback that receives the tapped Bluetooth device and its row view.
 */
package com.solmetor.scan;

import android.bluetooth.BluetoothDevice;
import android.view.View;

public interface ItemClickListener {

    void onItemClickListener(BluetoothDevice bluetoothDevice, View view);
}
