/*
 * Drives the app's BLEManager, and a BLEManagerV18 built on top of it, against TagReader devices
 * under Robolectric, with Bluetooth permissions granted and the shadow adapter switched on. Reader
 * frames and battery values must reach OnDeviceData listeners in the order the reader sends them.
 * Several tests make no assertion: they pass as long as a read or write on a missing or dropped
 * link returns without throwing. The last test checks that BTManager tells each registered
 * OnBtListener when the adapter goes off, and stops telling one once it is removed.
 */
package com.solmetor.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import com.solmetor.AppApplication
import com.solmetor.bluetooth.BTManager
import com.solmetor.stubs.TagReader
import com.solmetor.waitUntil
import com.solmetor.work.WorkerManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class BLEManagerTest {

    @Test
    fun readerFramesBecomeTagIdsAndBatteryLevels() {
        val app = RuntimeEnvironment.getApplication() as AppApplication
        // The manager is fetched only after the scan and connect permissions are granted and the
        // adapter reports enabled, the same setup that readerManager repeats below.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val manager = app.bLEManager!!
        val events = mutableListOf<String>()
        // Both callbacks add to one list, so the final assertion checks the order across tag and
        // battery events as well as their values.
        manager.addDataListener(object : OnDeviceData {
            override fun onTagValue(tag: String?) { events.add("tag $tag") }
            override fun onBatteryValue(batteryLevel: Int) { events.add("battery $batteryLevel") }
        })
        val reader = TagReader.inRange("00:11:22:33:44:55", "Reader 1")
        manager.requestDeviceConnection(reader.device())
        // waitUntil polls until the link is up, so the frames below go over a live connection.
        waitUntil { manager.isConnected }

        reader.pressTrigger("E28011606000020A1B2C3D01")
        // a frame whose length byte disagrees with its size gives no id
        reader.sendTagFrame(byteArrayOf(0x01, 0x02, 0x08, 0x11, 0x22, 0x33, 0x44))
        reader.setBattery(87)
        // Three events are expected, one per frame or battery change. The malformed frame still
        // produces a callback, with a null tag.
        waitUntil { events.size == 3 }

        assertEquals(listOf("tag E28011606000020A1B2C3D01", "tag null", "battery 87"), events)
    }

    private val app get() = RuntimeEnvironment.getApplication() as AppApplication

    /** Bluetooth on: the app's reader manager. */
    private fun readerManager(): BLEManager {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        return app.bLEManager!!
    }

    /** A GATT manager of its own, reporting to the app's reader manager. */
    private fun gattManager() = readerManager().let { BLEManagerV18(app, WorkerManager(), it, it, it) }

    @Test
    fun aBatteryReadGivesTheLevelOnce() {
        val manager = readerManager()
        val levels = mutableListOf<Int>()
        manager.addDataListener(object : OnDeviceData {
            override fun onTagValue(tag: String?) {}
            override fun onBatteryValue(batteryLevel: Int) { levels.add(batteryLevel) }
        })
        val reader = TagReader.inRange("00:11:22:33:44:55", "Reader 1").apply { setBattery(64) }
        manager.requestDeviceConnection(reader.device())
        waitUntil { manager.isConnected }

        // The level of 64 was set before connecting, so this read returns it. A list equal to
        // exactly [64] means one callback has arrived up to this point.
        manager.getBattery()
        waitUntil { levels.isNotEmpty() }
        assertEquals(listOf(64), levels)
    }

    @Test
    fun aReadBeforeAnyConnectionFindsNoService() {
        // This call has no device. The test passes if readData returns without throwing.
        gattManager().readData(null, BLEManager.ID_SERVICE_UUID, BLEManager.BATTERY_LEVEL_UUID)
    }

    @Test
    fun aWriteAfterTheLinkDroppedIsSkipped() {
        val gatt = gattManager()
        val reader = TagReader.inRange("00:11:22:33:44:55", "Reader 1")
        gatt.connect(reader.device())
        waitUntil { gatt.isConnected }
        reader.outOfRange()
        waitUntil { !gatt.isConnected }

        // The link is already down at this point, and the test passes if the write returns without
        // throwing.
        gatt.writeDataNoResponse(reader.device(), BLEManager.ID_SERVICE_UUID, BLEManager.TAG_CHARACTERISTIC_UUID, byteArrayOf(1))
    }

    @Test
    fun eachWriteBeforeServicesAreKnownHasAConnectionOfItsOwnClosedAfter() {
        val gatt = gattManager()
        val reader = TagReader.inRange("00:11:22:33:44:55", "Reader 1")
        // The shadow device records every GATT connection opened to it. The loop checks that the
        // count grows by one per write and that the newest connection has been closed.
        val gatts = shadowOf(reader.device()).bluetoothGatts
        for (writes in 1..2) {
            // Services are never discovered on these connections, so each write opens a connection
            // of its own.
            gatt.writeData(reader.device(), BLEManager.ID_SERVICE_UUID, BLEManager.TAG_CHARACTERISTIC_UUID, byteArrayOf(1), app.bLEManager)
            waitUntil { gatts.size == writes && shadowOf(gatts.last()).isClosed }
        }
    }

    @Test
    fun everyBluetoothListenerHearsTheAdapterGoOffUntilRemoved() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN)
        // This is a thread-safe list, because waitUntil reads it while the listeners add to it.
        val heard = CopyOnWriteArrayList<String>()
        fun listener(name: String) = object : OnBtListener {
            override fun onBtEnabled() {}
            override fun onBtDisabled() { heard.add(name) }
        }
        val second = listener("second")
        // Both listeners are registered before the first switch-off, so each one adds its name
        // once.
        val bluetooth = BTManager(app).apply { addListener(listener("first")); addListener(second) }
        TagReader.switchBluetoothOff()
        waitUntil { heard.size == 2 }
        bluetooth.removeListener(second)
        TagReader.switchBluetoothOff()
        // After second is removed, only first hears the second switch-off, which brings the total
        // to 3.
        waitUntil { heard.size == 3 }
        // The manager is stopped before the assertion, so no later adapter event can add to the
        // list while it is being checked.
        bluetooth.stopManager()
        assertEquals(listOf("first", "second", "first"), heard)
    }
}
