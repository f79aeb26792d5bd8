package com.solmetor.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solmetor.util.ConvertUtil;
import com.solmetor.util.MyLog;
import com.solmetor.work.WorkerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader as the app sees it: scanning with a time limit, connecting, and the reader's
 * notifications turned into tag ids and battery levels. The GATT work is done by BLEManagerV18;
 * this class fans its callbacks out to the listeners the activities register.
 */
public class BLEManager implements OnBLEScanDevice, OnBLEConnectionListener, OnBLEDataListener {

    private static final String TAG = BLEManager.class.getName();

    /**
     * The reader's service. Its UUID is not in the app's source: this one is chosen here, and the
     * reader stand-in uses the same. Scans are filtered on it and every characteristic in it is
     * set to notify once connected.
     */
    public static final UUID ID_SERVICE_UUID = UUID.fromString("7d8d0001-217f-4cc2-914f-a099d9102a3e");

    /**
     * The reader's tag characteristic (chosen here, like the service). Each notification is one
     * frame as ConvertUtil.parseTagID reads it.
     */
    public static final UUID TAG_CHARACTERISTIC_UUID = UUID.fromString("7d8d0002-217f-4cc2-914f-a099d9102a3e");

    /**
     * The battery level, chosen here as the standard Battery Level characteristic (0x2A19: one
     * byte, 0-100 percent). It sits in the reader's service so that it notifies like the tags.
     */
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Client characteristic configuration descriptor (0x2902).
     */
    public static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A scan ends by itself after this many milliseconds.
     */
    static final long SCAN_PERIOD = 10000;

    /**
     * The per-API implementation. This object is passed in as its scan, connection and data
     * callback.
     */
    private BLEManagerInterface mBLEManager;
    /**
     * Main-looper handler, so the scan timeout runs stopScan on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mScanning;
    /**
     * Cleared by startScan and filled by onBLEDevice. getDevicesInRange hands out this same list.
     */
    private List<BluetoothDevice> mDevicesInRange = new ArrayList<>();
    /**
     * Copy-on-write lists let a listener remove itself while a callback loop is iterating, without
     * a ConcurrentModificationException.
     */
    private List<OnBLEScanListener> mScanListeners = new CopyOnWriteArrayList<>();
    private List<OnBLEConnectionListener> mConnectListeners = new CopyOnWriteArrayList<>();
    private List<OnDeviceData> mDataListeners = new CopyOnWriteArrayList<>();

    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public BLEManager(Context context, WorkerManager workerManager) {
        mBLEManager = new BLEManagerV18(context, workerManager, this, this, this);
    }

    public boolean isConnected() {
        return mBLEManager.isConnected();
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * Starts a scan that stops after SCAN_PERIOD, or earlier through stopScan.
     */
    public void startScan() {
        // Cleared first, so stopScan's result counts only the readers seen in this scan.
        mDevicesInRange.clear();
        mScanning = true;
        // Calling startScan twice posts the timeout twice. removeCallbacks in stopScan clears
        // both.
        mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
        mBLEManager.startScan();
        for (OnBLEScanListener listener : mScanListeners) {
            listener.onStartBLEScanning();
        }
    }

    /**
     * Stops the scan and reports SCAN_RESULT_SUCCESS when a reader was seen, else
     * SCAN_RESULT_FAILED.
     */
    public void stopScan() {
        // Removing the timeout first keeps a manual stop from being followed by a second
        // onStopBLEScanning.
        mHandler.removeCallbacks(mScanTimeout);
        mScanning = false;
        mBLEManager.stopScan();
        // Any reader seen in this scan gives SCAN_RESULT_SUCCESS, for example a single device.
        int result = mDevicesInRange.isEmpty() ? OnBLEScanListener.SCAN_RESULT_FAILED : OnBLEScanListener.SCAN_RESULT_SUCCESS;
        for (OnBLEScanListener listener : mScanListeners) {
            listener.onStopBLEScanning(result);
        }
    }

    /**
     * The readers seen since the last startScan, each once.
     */
    public List<BluetoothDevice> getDevicesInRange() {
        // Not a copy: the list grows as results arrive and is emptied by the next startScan.
        return mDevicesInRange;
    }

    public void requestDeviceConnection(BluetoothDevice device) {
        mBLEManager.connect(device);
    }

    public void disconnectBLE() {
        mBLEManager.disconnect();
    }

    /**
     * Reads the reader's battery level; the value arrives through onBatteryValue.
     */
    public void getBattery() {
        // While disconnected nothing is read and no onBatteryValue follows.
        if (mBLEManager.isConnected()) {
            mBLEManager.readData(null, ID_SERVICE_UUID, BATTERY_LEVEL_UUID);
        }
    }

    public void addConnectListener(OnBLEConnectionListener listener) {
        // Adding the same listener twice is ignored, so it is called once per event.
        if (!mConnectListeners.contains(listener)) {
            mConnectListeners.add(listener);
        }
    }

    public void removeConnectListener(OnBLEConnectionListener listener) {
        mConnectListeners.remove(listener);
    }

    public void addScanListener(OnBLEScanListener listener) {
        if (!mScanListeners.contains(listener)) {
            mScanListeners.add(listener);
        }
    }

    public void removeScanListener(OnBLEScanListener listener) {
        mScanListeners.remove(listener);
    }

    public void addDataListener(OnDeviceData listener) {
        if (!mDataListeners.contains(listener)) {
            mDataListeners.add(listener);
        }
    }

    public void removeDataListener(OnDeviceData listener) {
        mDataListeners.remove(listener);
    }

    /**
     * Every scan result is passed on; the device is kept once.
     */
    @Override
    public void onBLEDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // Repeated advertisements of one device add it once, but each still reaches every listener
        // with its new rssi.
        if (!mDevicesInRange.contains(bluetoothDevice)) {
            mDevicesInRange.add(bluetoothDevice);
        }
        for (OnBLEScanListener listener : mScanListeners) {
            listener.onBLEDevice(bluetoothDevice, rssi, scanRecord);
        }
    }

    @Override
    public void onBLEConnect() {
        for (OnBLEConnectionListener listener : mConnectListeners) {
            listener.onBLEConnect();
        }
    }

    @Override
    public void onBLEDisconnect() {
        for (OnBLEConnectionListener listener : mConnectListeners) {
            listener.onBLEDisconnect();
        }
    }

    @Override
    public void onBLEDeviceServices(List<UUID> uuidList) {
        for (OnBLEConnectionListener listener : mConnectListeners) {
            listener.onBLEDeviceServices(uuidList);
        }
    }

    /**
     * Notifications and reads both arrive here. A tag frame becomes onTagValue (null when the
     * frame is malformed); the battery byte becomes onBatteryValue.
     */
    @Override
    public void onCharacteristicRead(UUID characteristicUuid, byte[] data) {
        if (TAG_CHARACTERISTIC_UUID.equals(characteristicUuid)) {
            String tag = ConvertUtil.parseTagID(data);
            for (OnDeviceData listener : mDataListeners) {
                listener.onTagValue(tag);
            }
        } else if (BATTERY_LEVEL_UUID.equals(characteristicUuid)) {
            // A read or notification without a value gives no level.
            if (data == null || data.length == 0) {
                return;
            }
            // Masked to read the byte as unsigned, so 0x64 gives 100 and 0xC8 gives 200 rather
            // than -56.
            int level = data[0] & 0xFF;
            for (OnDeviceData listener : mDataListeners) {
                listener.onBatteryValue(level);
            }
        }
    }

    @Override
    public void onEnableNotification(BluetoothGatt gatt, int status) {
        MyLog.Companion.d(TAG, "onEnableNotification status " + status);
    }

    @Override
    public void onCharacteristicWritten(UUID characteristicUuid, int status) {
        MyLog.Companion.d(TAG, "onCharacteristicWritten " + characteristicUuid);
    }

    @Override
    public void onServiceNotFound(UUID serviceUuid) {
        MyLog.Companion.e(TAG, "Service not found " + serviceUuid);
    }

    @Override
    public void onCharacteristicNotFound(UUID serviceUuid, UUID characteristicUuid) {
        MyLog.Companion.e(TAG, "Characteristic not found " + characteristicUuid);
    }
}
