package com.solmetor.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import com.solmetor.AppApplication
import com.solmetor.stubs.TagReader
import com.solmetor.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BLEManagerTest {

    @Test
    fun readerFramesBecomeTagIdsAndBatteryLevels() {
        val app = RuntimeEnvironment.getApplication() as AppApplication
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val manager = app.bLEManager!!
        val events = mutableListOf<String>()
        manager.addDataListener(object : OnDeviceData {
            override fun onTagValue(tag: String?) { events.add("tag $tag") }
            override fun onBatteryValue(batteryLevel: Int) { events.add("battery $batteryLevel") }
        })
        val reader = TagReader.inRange("00:11:22:33:44:55", "Reader 1")
        manager.requestDeviceConnection(reader.device())
        waitUntil { manager.isConnected }

        reader.pressTrigger("E28011606000020A1B2C3D01")
        // a frame whose length byte disagrees with its size gives no id
        reader.sendTagFrame(byteArrayOf(0x01, 0x02, 0x08, 0x11, 0x22, 0x33, 0x44))
        reader.setBattery(87)
        waitUntil { events.size == 3 }

        assertEquals(listOf("tag E28011606000020A1B2C3D01", "tag null", "battery 87"), events)
    }
}
