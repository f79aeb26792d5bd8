package com.solmetor.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Looper
import com.solmetor.AppApplication
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BLEManagerTest {

    private val events = mutableListOf<String>()
    private lateinit var manager: BLEManager

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication() as AppApplication
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        manager = app.bLEManager!!
    }

    private fun characteristic(uuid: java.util.UUID) =
        BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(BLEManager.CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE))
        }

    @Test
    fun readerNotificationsBecomeTagAndBatteryValues() {
        manager.addDataListener(object : OnDeviceData {
            override fun onTagValue(tag: String?) { events.add("tag $tag") }
            override fun onBatteryValue(batteryLevel: Int) { events.add("battery $batteryLevel") }
        })
        val tagChar = characteristic(BLEManager.TAG_CHARACTERISTIC_UUID)
        val batteryChar = characteristic(BLEManager.BATTERY_LEVEL_UUID)
        val service = BluetoothGattService(BLEManager.ID_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(tagChar)
        service.addCharacteristic(batteryChar)

        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        manager.requestDeviceConnection(device)
        val gatt = shadowOf(device).bluetoothGatts.single()
        val reader = shadowOf(gatt)
        reader.addDiscoverableService(service)
        reader.allowCharacteristicNotification(tagChar)
        reader.allowCharacteristicNotification(batteryChar)
        reader.notifyConnection(device.address)
        // the app wrote ENABLE_NOTIFICATION_VALUE to each characteristic's CCCD
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.toList(), reader.latestWrittenBytes.toList())

        // as BluetoothGatt delivers a notification: the value is set, then the callback runs
        fun notify(characteristic: BluetoothGattCharacteristic, vararg value: Int) {
            val bytes = ByteArray(value.size) { value[it].toByte() }
            characteristic.value = bytes
            reader.gattCallback.onCharacteristicChanged(gatt, characteristic, bytes)
        }
        notify(tagChar, 0x01, 0x02, 0x07, 0x11, 0x22, 0x33, 0xA4)
        notify(batteryChar, 87)

        assertEquals(listOf("tag A4332211", "battery 87"), events)
    }

    @Test
    fun scanWithoutReaderEndsAtItsTimeLimit() {
        manager.addScanListener(object : OnBLEScanListener {
            override fun onStartBLEScanning() { events.add("start") }
            override fun onStopBLEScanning(result: Int) { events.add("stop $result") }
            override fun onBluetoothCrash(message: String?) {}
            override fun onBLEDevice(bluetoothDevice: android.bluetooth.BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {}
        })
        manager.startScan()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BLEManager.SCAN_PERIOD - 1))
        assertEquals(listOf("start"), events)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf("start", "stop ${OnBLEScanListener.SCAN_RESULT_FAILED}"), events)
    }
}
