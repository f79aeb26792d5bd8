/*
 * Scans for BLE devices advertising the service BLEManager.ID_SERVICE_UUID and runs one main GATT
 * connection through the GattCallBack field. Connecting discovers services, reports their UUIDs
 * and the connection, then subscribes every characteristic of that service to notifications one
 * descriptor write at a time. Reads and notifications both reach the data listener's
 * onCharacteristicRead. Writes are cut into 20-byte slices, with the remainder held in the shared
 * mUnsentData until the write callback sends the next slice. Scan start and stop run as workers in
 * the group created by the constructor, which must exist before any scan call.
 */
package com.solmetor.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.solmetor.util.MyLog;
import com.solmetor.work.WorkerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLEManagerV18 extends BluetoothGattCallback implements BLEManagerInterface {

    /**
     * The fully qualified class name serves both as the log tag and as the worker group name.
     */
    private static final String TAG = BLEManagerV18.class.getName();
    private static final String WORKER_GROUP = TAG;
    /**
     * characteristicSize and characteristicCounter drive the notification subscription walk over
     * TxCharacteristic: the counter is the index being subscribed and the walk stops when it
     * reaches the size.
     */
    private int characteristicSize = 0;
    private int characteristicCounter = 0;
    /**
     * Holds every characteristic of the ID service, as returned by getCharacteristics in
     * enableNotification.
     */
    private List<BluetoothGattCharacteristic> TxCharacteristic;
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Set only from GattCallBack on STATE_CONNECTED and cleared on STATE_DISCONNECTED; the
     * temporary connections opened by the public writeData are never stored here.
     */
    private BluetoothGatt mGatt;
    /**
     * Becomes true only after a successful service discovery on the main connection; writeData and
     * writeDataNoResponse choose their path by it.
     */
    private boolean mGattServiceDiscovered;
    private ScanCallback mLEScanListener;
    private List<ScanFilter> scanfilters;
    private ScanSettings scanSettings;
    /**
     * Holds BluetoothProfile state constants; the default 0 equals STATE_DISCONNECTED, so a new
     * instance counts as disconnected.
     */
    private int mStatus;
    private OnBLEConnectionListener mConnectionListener;
    private OnBLEDataListener mDataListener;
    private WorkerManager mWorkerManager;
    /**
     * Bytes of the current payload still to be written; an empty array means no write is pending.
     * Every connection shares this one array.
     */
    private byte[] mUnsentData = new byte[0];

    /**
     * If there is no default adapter the constructor returns early, leaving the scanner and
     * mLEScanListener null, so startScan, stopScan and restartScan then do nothing.
     */
    BLEManagerV18(Context context, WorkerManager workerManager,
                  final OnBLEScanDevice listener,
                  final OnBLEConnectionListener connectionListener,
                  final OnBLEDataListener dataListener
                  ) {
        super();
        this.mContext = context;
        this.mWorkerManager = workerManager;
        this.mConnectionListener = connectionListener;
        this.mDataListener = dataListener;
        // The group must exist before startScan, stopScan or restartScan add workers to it.
        workerManager.createGroup(WORKER_GROUP, 1);



        scanfilters = new ArrayList<>();


        ScanFilter intialScanFilter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(BLEManager.ID_SERVICE_UUID))
                .build();

        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();

        scanfilters.add(intialScanFilter);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null) {
            // When Bluetooth is off the user is asked to turn it on.
            if (!mBluetoothAdapter.isEnabled()) {
                MyLog.Companion.d(TAG, "Activates BLE Adapter");
                activate();
            }
        } else {
            return;
        }
        // getBluetoothLeScanner returns null while Bluetooth is off, so startScan takes it again.
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        if (mBluetoothAdapter != null) {
            mLEScanListener = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    for (ScanResult sr : results) {
                        MyLog.Companion.i("ScanResult - Results", sr.toString());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    MyLog.Companion.e("Scan Failed", "Error Code: " + errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {

                    super.onScanResult(callbackType, result);
                    // Results whose scan record is null are dropped, and nothing is forwarded when
                    // no scan listener was given.
                    if(listener != null && result.getScanRecord() != null) {
                        listener.onBLEDevice(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    }

                }
            };
        }
    }

    private void activate() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The context may not be an Activity, and starting an activity from a non-Activity context
        // requires FLAG_ACTIVITY_NEW_TASK.
        enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(enableBtIntent);
    }


    /**
     * Moves the subscription walk to the next characteristic. With three characteristics the
     * counter goes 0 to 1 and 1 to 2, writing a descriptor each time, then 2 to 3, where the walk
     * ends.
     */
    private void checkCharacteristicList(){
        characteristicCounter++;
        if(characteristicCounter < characteristicSize){
            writeDescriptors();
        }
    }

    /**
     * This method sets all the characteristics to notify.
     *
     */
    private void enableNotification() {
        // Resetting first means that a missing service leaves the walk at size 0.
        characteristicSize = 0 ;
        characteristicCounter = 0;
        BluetoothGattService service = mGatt.getService(BLEManager.ID_SERVICE_UUID);
        if(service!=null) {
            TxCharacteristic = service.getCharacteristics();
            characteristicSize = TxCharacteristic.size();
            characteristicCounter = 0;
            writeDescriptors();
        }
        else{
            mDataListener.onServiceNotFound(BLEManager.ID_SERVICE_UUID);
        }
    }

    /**
     * Starts an asynchronous read on the given connection, or reports the characteristic as not
     * found.
     */
    private void readData(BluetoothGatt gatt, BluetoothGattService service, UUID characteristicUUID) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic != null) {
            // readCharacteristic only queues the read; the value arrives through
            // onCharacteristicRead.
            if (!gatt.readCharacteristic(characteristic)) {
                MyLog.Companion.e(TAG, "readData() can't read!");
            }
        } else {
            MyLog.Companion.d(TAG, "readData() characteristic not found");
            mDataListener.onCharacteristicNotFound(service.getUuid(), characteristicUUID);
        }
    }

    /**
     * Reports the UUIDs of the services cached on mGatt, but only while mStatus is
     * STATE_CONNECTED.
     */
    private void requestDeviceServices() {
        if (mStatus != BluetoothProfile.STATE_CONNECTED) {
            MyLog.Companion.d(TAG," Services not discovered");
            return;
        }
        MyLog.Companion.d(TAG," Services discovered");
        List<BluetoothGattService> services = mGatt.getServices();
        List<UUID> uuids = new ArrayList<>();
        for (BluetoothGattService service : services) {
            uuids.add(service.getUuid());
        }
        mConnectionListener.onBLEDeviceServices(uuids);
    }

    /**
     * Queued as a worker. Stop and start each sit in their own try block, so a failing stop still
     * lets start run. The single-argument startScan used here applies no filters and no settings.
     */
    private void restartScan() {
        if (mBluetoothAdapter == null || mLEScanListener == null)
            return;

        mWorkerManager.addWorker(WORKER_GROUP, new WorkerManager.Worker("stopScan") {
            @Override
            public void execute(WorkerManager.Worker worker, String evt) {
                try {
                    mBluetoothLeScanner.stopScan(mLEScanListener);
                } catch (Exception e) {
                    MyLog.Companion.d(TAG,android.util.Log.getStackTraceString(e));
                }

                try {
                    mBluetoothLeScanner.startScan(mLEScanListener);
                } catch (Exception e) {
                    MyLog.Companion.d(TAG,android.util.Log.getStackTraceString(e));
                }
            }
        });
    }


    /**
     * Returns what writeCharacteristic returns, or false when the characteristic is missing. The
     * characteristic's current write type is kept. An empty payload gives end 0, an empty
     * mUnsentData and a single empty write.
     */
    private boolean writeData(BluetoothGatt gatt, BluetoothGattService service, UUID characteristicUUID, byte[] data, OnBLEDataListener listener) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic != null) {
            MyLog.Companion.d(TAG,"writeData() data: " + data);
            // Payloads over 20 bytes go out as consecutive slices of at most 20 bytes. For
            // example, 45 bytes becomes 20, 20 and 5. The stack takes one write at a time, so the
            // rest is kept in mUnsentData and the next slice is written from onCharacteristicWrite.
            int end = data.length > 20 ? 20 : data.length;
            mUnsentData = Arrays.copyOfRange(data, end, data.length);
            characteristic.setValue(Arrays.copyOfRange(data, 0, end));
            return gatt.writeCharacteristic(characteristic);
        } else {
            { MyLog.Companion.d(TAG,"writeData() characteristic not found"); }
            listener.onCharacteristicNotFound(service.getUuid(), characteristicUUID);
            return false;
        }
    }

    /**
     * Subscribes the characteristic at characteristicCounter. If writeDescriptor is accepted it
     * returns and waits, because onDescriptorWrite continues the walk. If any step fails or the
     * descriptor is missing, it moves straight to the next characteristic, so only one GATT
     * operation is pending at a time.
     */
    private void writeDescriptors() {
        BluetoothGattCharacteristic characteristic = TxCharacteristic.get(characteristicCounter);

        if (characteristic != null) {
            if (!mGatt.setCharacteristicNotification(characteristic, true)) {
                MyLog.Companion.e(TAG,"Error setCharacteristicNotification");
            } else {
                BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(BLEManager.CONFIG_DESCRIPTOR);
                if (clientConfig != null) {
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (mGatt.writeDescriptor(clientConfig)) {
                        return;
                    } else {
                        MyLog.Companion.e(TAG,"enableNotification Error writeDescriptor");
                    }
                }
            }
        }
        checkCharacteristicList();
    }

    /**
     * The callback for the main connection, passed to connectGatt by connect and by the public
     * readData.
     */
    BluetoothGattCallback GattCallBack = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            MyLog.Companion.d(TAG,"onCharacteristicChanged");
            MyLog.Companion.d(TAG,"characteristic.getUuid()" +  characteristic.getUuid());
            // Notifications go to the same listener method as reads, so the listener receives both
            // the same way.
            mDataListener.onCharacteristicRead(characteristic.getUuid(),characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // The value is passed on whatever the status is.
            mDataListener.onCharacteristicRead(characteristic.getUuid(),characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Continues a sliced write on the main connection. The write ends once the remainder
            // is empty, and no write callback reaches the listener from here.
            if (mUnsentData.length > 0) {
                writeData(gatt, characteristic.getService(), characteristic.getUuid(), mUnsentData, mDataListener);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // mStatus follows every state change, including CONNECTING and DISCONNECTING.
            mStatus = newState;
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                mGattServiceDiscovered = false;
                MyLog.Companion.d(TAG,"CONNECTING GATT");
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                mGatt = gatt;
                // The result of discovery arrives in onServicesDiscovered.
                mGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                { MyLog.Companion.d(TAG,"disconnected GATT");}
                if (mGatt != null) {
                    // Clearing mGatt makes later public reads report the service as not found
                    // until a new connection is made.
                    mGatt.close();
                    mGatt = null;
                }
                mGattServiceDiscovered = false;
                mConnectionListener.onBLEDisconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // The listener hears about each descriptor write with its status before the next
            // characteristic is subscribed.
            mDataListener.onEnableNotification(gatt, status);

            checkCharacteristicList();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // On failure the flag stays false and onBLEConnect is not called, so isConnected keeps
            // returning false.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                MyLog.Companion.e(TAG,"Gatt status " + status);
                return;
            }
            // The flag is set after onBLEConnect, so isConnected called from inside onBLEConnect
            // returns false. Subscriptions start only after both reports.
            requestDeviceServices();
            mConnectionListener.onBLEConnect();
            mGattServiceDiscovered = true;
            enableNotification();

        }
    };

    /**
     * While connecting this does nothing. When already connected it only reports the services
     * again. Otherwise it marks CONNECTING at once, so a repeated call cannot open a second
     * connection, and connects with autoConnect false.
     */
    @Override
    public void connect(BluetoothDevice device) {
        MyLog.Companion.d(TAG,"Try to connect!");

        if (mStatus == BluetoothProfile.STATE_CONNECTING || mStatus == BluetoothProfile.STATE_CONNECTED) {
            if (mStatus == BluetoothProfile.STATE_CONNECTED) {
                requestDeviceServices();
            }
        } else {
            mStatus = BluetoothProfile.STATE_CONNECTING;
            device.connectGatt(mContext, false, GattCallBack);
        }

    }

    /**
     * Disconnect gatt.
     */
    @Override
    public void disconnect() {
        // mGatt is not closed here; that happens when GattCallBack receives STATE_DISCONNECTED,
        // which also calls onBLEDisconnect once it arrives.
        if (mBluetoothAdapter == null || mGatt == null) {
            { MyLog.Companion.d(TAG,"BluetoothAdapter not initialized"); }
            return;
        }
        mGatt.disconnect();
        mStatus = BluetoothProfile.STATE_DISCONNECTED;
        mConnectionListener.onBLEDisconnect();
    }


    /**
     * For example, manufacturer "Maker" with model "Maker X1" gives "Maker X1", and model "X1"
     * gives "Maker X1". The prefix check ignores case.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    @Override
    public boolean isConnected() {
        // Both a connected state and completed service discovery are required, so during discovery
        // this returns false.
        return (mStatus == BluetoothProfile.STATE_CONNECTED)
                && mGattServiceDiscovered == true;
    }



    @Override
    public boolean isEnabled() {
        // False both when there is no adapter and when Bluetooth is off.
        return ((mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled());
    }

    /**
     * Read data from device.
     */
    @Override
    public void readData(BluetoothDevice device,UUID serviceUUID, UUID characteristicUUID) {

        // When not connected and a device is given, this call only starts a connection and the
        // read is not performed. The caller has to request the read again after connecting. Without
        // a GATT yet the service is reported not found.
        if((mStatus != BluetoothProfile.STATE_CONNECTING && mStatus != BluetoothProfile.STATE_CONNECTED) && (device != null)) {
            mStatus = BluetoothProfile.STATE_CONNECTING;
            device.connectGatt(mContext, false, GattCallBack);
            return;
        }

        // With no main connection yet, mGatt is null and the read is reported as service not
        // found.
        BluetoothGattService service = mGatt == null ? null : mGatt.getService(serviceUUID);
        if (service != null) {
            readData(mGatt, service, characteristicUUID);
        } else {
            mDataListener.onServiceNotFound(serviceUUID);
        }
    }

    /**
     * Disables the Bluetooth adapter.
     */
    @Override
    public void restartBluetooth() {
        if (mBluetoothAdapter != null) {
            MyLog.Companion.d(TAG,"restartBluetooth() Disabling bluetooth");
            // This only disables the adapter; nothing in this method turns it back on.
            mBluetoothAdapter.disable();
        }
    }

    /**
     * Start scanning BLE Devices.
     */
    @Override
    public void startScan() {
        if (mBluetoothAdapter == null || mLEScanListener == null)
            return;
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        mWorkerManager.addWorker(WORKER_GROUP, new WorkerManager.Worker("startScan") {
            @Override
            public void execute(WorkerManager.Worker worker, String evt) {
                // These Samsung models are scanned without filters
                if (getDeviceName().contains("samsung")
                        && getDeviceName().contains("G92"))
                    mBluetoothLeScanner.startScan(null, scanSettings, mLEScanListener);
                else
                    mBluetoothLeScanner.startScan(scanfilters, scanSettings, mLEScanListener);


                MyLog.Companion.d(TAG,getDeviceName());
            }
        });
    }

    /**
     * Stop scanning devices/
     */
    @Override
    public void stopScan() {
        if (mBluetoothAdapter == null || mLEScanListener == null)
            return;

        // Unlike restartScan, the stop runs without a try block.
        mWorkerManager.addWorker(WORKER_GROUP, new WorkerManager.Worker("stopScan") {
            @Override
            public void execute(WorkerManager.Worker worker, String evt) {
                mBluetoothLeScanner.stopScan(mLEScanListener);
            }
        });
    }

    @Override
    public boolean supportsBLE(Context context) {
        // Checks for the BLE hardware feature of the given context's package manager, independent
        // of the adapter state.
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Writes data on device without response.
     * @param data byte array to write
     */
    @Override
    public void  writeDataNoResponse(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID,byte[] data) {
        // With no discovered services on the main connection the data is dropped, with no listener
        // call and no temporary connection.
        if (!mGattServiceDiscovered) {
            return;
        }

        // mGatt is non-null here because the flag is only true after discovery on a live
        // connection and is cleared when mGatt is cleared.
        BluetoothGattService service = mGatt.getService(serviceUUID);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
            if (characteristic != null) {
                // Same 20-byte slicing as the private writeData, which writes it, but every slice
                // is marked WRITE_TYPE_NO_RESPONSE. For example, 41 bytes becomes 20, 20 and 1, each
                // next slice written from GattCallBack's onCharacteristicWrite, and no write
                // callback is reported to a listener.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                // setWriteType stays on the characteristic object, so a later writeData to it
                // without setting the type again keeps the same type.
                writeData(mGatt, service, characteristicUUID, data, mDataListener);
            } else {
                MyLog.Companion.d(TAG,"writeData() characteristic not found");
            }
        }
    }

    /**
     * Writes data on device.
     * @param data byte array to write
     */
    @Override
    public void writeData(final BluetoothDevice device,
                          final UUID serviceUUID,
                          final UUID characteristicUUID,
                          final byte[] data,
                          final OnBLEDataListener listener) {
        // Without discovered services, a separate temporary GATT connection is opened just for
        // this write. That connection is never assigned to mGatt; it is closed once the write is
        // done or can't be done.
        if (!mGattServiceDiscovered) {

            // The anonymous callback handles only this write; mStatus and mGattServiceDiscovered
            // are not touched by it.
            device.connectGatt(mContext, false, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    // A DISCONNECTED state closes the connection after logging, and any other state
                    // is ignored.
                    if (newState != BluetoothProfile.STATE_CONNECTING) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            BluetoothGattService service = gatt.getService(serviceUUID);
                            if (service != null) {
                                // If services are already cached on connect, the write starts at
                                // once; a refused first slice closes the connection.
                                if (!writeData(gatt, service, characteristicUUID, data, listener)) gatt.close();
                            } else {
                                // Otherwise the write waits for discovery, which continues in
                                // onServicesDiscovered below.
                                gatt.discoverServices();
                            }
                            return;
                        } else if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                            return;
                        }
                        MyLog.Companion.d(TAG,"writeData() disconnected GATT");
                        gatt.close();
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    { MyLog.Companion.d(TAG,"writeData() data written"); }
                    // Called once per slice, so a 45-byte payload sent in 20, 20 and 5 bytes
                    // reaches the listener three times.
                    listener.onCharacteristicWritten(characteristic.getUuid(), status);
                    // The connection is closed when nothing remains or the next slice is refused;
                    // otherwise it stays open for the next slice's callback.
                    if (mUnsentData.length == 0 || !writeData(gatt, characteristic.getService(), characteristic.getUuid(), mUnsentData, listener)) {
                        gatt.close();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    { MyLog.Companion.d(TAG,"writeData() Services discovered"); }
                    BluetoothGattService service = gatt.getService(serviceUUID);
                    if (service != null) {
                        // Discovery status is not checked; a failed discovery usually ends in the
                        // service-not-found branch.
                        if (!writeData(gatt, service, characteristicUUID, data, listener)) gatt.close();
                    } else {
                        { MyLog.Companion.d(TAG,"writeData() service not found"); }
                        // A missing service is reported through onCharacteristicNotFound here,
                        // whereas the main-connection path below uses onServiceNotFound.
                        listener.onCharacteristicNotFound(serviceUUID, characteristicUUID);
                        gatt.close();
                    }
                }
            });

        } else {
            // On the main connection the following slices are written from GattCallBack's
            // onCharacteristicWrite, which does not call the passed listener's
            // onCharacteristicWritten.
            BluetoothGattService service = mGatt.getService(serviceUUID);
            if (service != null) {
                writeData(mGatt, service, characteristicUUID, data, listener);
            } else {
                listener.onServiceNotFound(serviceUUID);
            }
        }
    }
}
