package com.solmetor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.solmetor.ble.BLEManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth LE tag reader (the "pen" of the app's comments), a device these
 * machines lack. It acts through Robolectric's Bluetooth shadows as the reader acts over the radio:
 * <ul>
 * <li>inRange(...) puts it in range: while the phone's Bluetooth is on it advertises
 * BLEManager.ID_SERVICE_UUID every ADVERTISING_INTERVAL_MS, and every scan the app has running
 * (ShadowBluetoothLeScanner's active scans) whose filters match gets the advertisement.</li>
 * <li>It accepts the app's GATT connection (ShadowBluetoothDevice's connection interceptor,
 * ShadowBluetoothGatt) and offers the reader's service with two characteristics, each able to notify
 * through its configuration descriptor (BLEManager.CONFIG_DESCRIPTOR): the tag characteristic
 * (BLEManager.TAG_CHARACTERISTIC_UUID) and the battery level (BLEManager.BATTERY_LEVEL_UUID, one
 * byte, 0-100 percent; a read answers it too).</li>
 * <li>pressTrigger(tagId) reads a tag: once the app has enabled the tag notifications, the reader
 * notifies one frame as ConvertUtil.parseTagID reads it: two leading bytes the app skips, the frame's
 * length, then the id's bytes least significant first. setBattery(percent) changes the level and
 * notifies it the same way.</li>
 * <li>outOfRange() ends the advertising and drops the link, as does the phone's Bluetooth going off
 * (switchBluetoothOff(), which also sends the system's ACTION_STATE_CHANGED broadcasts that
 * Robolectric's adapter does not send).</li>
 * </ul>
 * Whatever the reader sends reaches the app a moment later on the main looper, as the radio's
 * answers do: a test runs the looper (Host's waitUntil) to have them delivered.
 */
public final class TagReader {

    public static final long ADVERTISING_INTERVAL_MS = 100;
    /** The two bytes a tag frame starts with; the app skips them. */
    static final byte[] FRAME_START = {0x01, 0x02};

    private final Handler radio = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final ScanResult advertisement;
    // the app's GATT calls come from the main thread and from its Bluetooth receiver's thread
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    private volatile boolean inRange;
    private volatile int battery = 100;
    private volatile BluetoothGatt link;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tag;
    private BluetoothGattCharacteristic batteryLevel;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!inRange) return;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isEnabled()) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                for (ShadowBluetoothLeScanner.ScanParams scan : activeScans(scanner)) {
                    if (scan.scanCallback() != null && matches(scan.scanFilters())) {
                        // Every matching scan gets every advertisement as ALL_MATCHES, whatever
                        // callback type its settings ask for, while Android would honour
                        // FIRST_MATCH and MATCH_LOST. Scans started with a PendingIntent have no
                        // callback here and get nothing.
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                    }
                }
            } else if (link != null) {
                linkLost();
            }
            radio.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private TagReader(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        // Every advertisement reuses this one result, so its RSSI stays at -60 and its timestamp
        // stays at the reader's creation. Android reports each reception with its own values.
        advertisement = new ScanResult(device, advertisingData(name), -60, SystemClock.elapsedRealtimeNanos());
    }

    /** A reader with this address and name, switched on within the phone's reach. */
    public static TagReader inRange(String address, String name) {
        TagReader reader = new TagReader(address, name);
        reader.inRange = true;
        reader.radio.post(reader.advertise);
        return reader;
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Whether the app holds a GATT connection to this reader. */
    public boolean isConnected() {
        return link != null;
    }

    /** Reads a tag with this id (hex, most significant byte first) and sends its frame. */
    public void pressTrigger(String tagId) {
        byte[] id = new byte[tagId.length() / 2];
        for (int i = 0; i < id.length; i++) {
            // least significant byte first
            id[id.length - 1 - i] = (byte) Integer.parseInt(tagId.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] frame = Arrays.copyOf(FRAME_START, 3 + id.length);
        frame[2] = (byte) frame.length;
        System.arraycopy(id, 0, frame, 3, id.length);
        sendTagFrame(frame);
    }

    /** Notifies these bytes on the tag characteristic, as they are (a frame, well formed or not). */
    public void sendTagFrame(byte[] frame) {
        send(tag, frame);
    }

    /** Sets the battery level (percent); while connected it is notified. */
    public void setBattery(int percent) {
        battery = percent;
        if (batteryLevel != null) {
            batteryLevel.setValue(new byte[] {(byte) percent});
        }
        send(batteryLevel, new byte[] {(byte) percent});
    }

    /** Switched off or carried away: no more advertising, and the link drops. */
    public void outOfRange() {
        inRange = false;
        radio.removeCallbacks(advertise);
        linkLost();
    }

    /**
     * The phone's Bluetooth switched off (the user or the system), as Android reports it: the
     * adapter goes TURNING_OFF then OFF, each with its ACTION_STATE_CHANGED broadcast; the readers'
     * links drop with the radio.
     */
    public static void switchBluetoothOff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int previous = adapter.getState();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_OFF);
        stateChanged(BluetoothAdapter.STATE_TURNING_OFF, previous);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        stateChanged(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF);
    }

    private static void stateChanged(int state, int previous) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
    }

    /** A new GATT connection from the app: accepted while in range, with the reader's service. */
    private void accept(BluetoothGatt gatt) {
        // Out of range or with Bluetooth off, the connection is never answered. Android would
        // report the failed attempt through onConnectionStateChange.
        if (!inRange || !BluetoothAdapter.getDefaultAdapter().isEnabled()) return;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        tag = characteristic(BLEManager.TAG_CHARACTERISTIC_UUID);
        batteryLevel = characteristic(BLEManager.BATTERY_LEVEL_UUID);
        // ShadowBluetoothGatt answers a read with the characteristic's value: the reader's level
        batteryLevel.setValue(new byte[] {(byte) battery});
        BluetoothGattService service = new BluetoothGattService(BLEManager.ID_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(tag);
        service.addCharacteristic(batteryLevel);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tag);
        shadow.allowCharacteristicNotification(batteryLevel);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        notifying.clear();
        link = gatt;
        shadow.notifyConnection(device.getAddress());
    }

    private void linkLost() {
        BluetoothGatt gatt = link;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
            link = null;
        }
    }

    private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
        final BluetoothGatt gatt = link;
        if (gatt == null || !notifying.contains(characteristic.getUuid())) return;
        final BluetoothGattCallback callback = app;
        radio.post(() -> {
            characteristic.setValue(value);
            callback.onCharacteristicChanged(gatt, characteristic, value);
        });
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BLEManager.CONFIG_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /** Flags, the complete list of 128-bit service UUIDs (the reader's service) and a short name. */
    private static ScanRecord advertisingData(String name) {
        byte[] shortName = Arrays.copyOf(name.getBytes(), Math.min(name.length(), 8));
        ByteBuffer data = ByteBuffer.allocate(3 + 18 + 2 + shortName.length).order(ByteOrder.LITTLE_ENDIAN);
        data.put(new byte[] {2, 0x01, 0x06});
        data.put(new byte[] {17, 0x07});
        data.putLong(BLEManager.ID_SERVICE_UUID.getLeastSignificantBits());
        data.putLong(BLEManager.ID_SERVICE_UUID.getMostSignificantBits());
        data.put((byte) (1 + shortName.length)).put((byte) 0x08).put(shortName);
        return ScanRecord.parseFromBytes(data.array());
    }

    private boolean matches(List<ScanFilter> filters) {
        if (filters.isEmpty()) return true;
        for (ScanFilter filter : filters) {
            if (filter.matches(advertisement)) return true;
        }
        return false;
    }

    private static List<ShadowBluetoothLeScanner.ScanParams> activeScans(BluetoothLeScanner scanner) {
        if (scanner == null) return new ArrayList<>();
        try {
            return new ArrayList<>(shadowOf(scanner).getActiveScans());
        } catch (ConcurrentModificationException busy) {
            // the app starts and stops its scans on a worker thread; the next advertisement comes soon
            return new ArrayList<>();
        }
    }

    /**
     * The radio between the app's GATT client and the reader: what ShadowBluetoothGatt reports at
     * once is passed to the app's callback a moment later; the reader keeps track of the link and of
     * the notifications the app enables.
     */
    private final class Radio extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == gatt) link = null;
            final BluetoothGattCallback callback = app;
            radio.post(() -> callback.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            final BluetoothGattCallback callback = app;
            radio.post(() -> callback.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (BLEManager.CONFIG_DESCRIPTOR.equals(descriptor.getUuid())) {
                UUID characteristic = descriptor.getCharacteristic().getUuid();
                if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue())) {
                    notifying.add(characteristic);
                } else {
                    notifying.remove(characteristic);
                }
            }
            final BluetoothGattCallback callback = app;
            radio.post(() -> callback.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final BluetoothGattCallback callback = app;
            radio.post(() -> callback.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final BluetoothGattCallback callback = app;
            radio.post(() -> callback.onCharacteristicWrite(gatt, characteristic, status));
        }
    }
}
