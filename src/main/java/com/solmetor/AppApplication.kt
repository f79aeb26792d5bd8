package com.solmetor

import android.app.Application
import android.bluetooth.BluetoothAdapter
import com.solmetor.ble.BLEManager
import com.solmetor.bluetooth.BTManager
import com.solmetor.work.WorkerManager

/**
 * Holds the process-wide Bluetooth managers. Activities reach them by casting applicationContext.
 */
class AppApplication : Application() {

    /**
     * Shared with the BLEManager built by the getter below.
     */
    private val workerManager = WorkerManager()

    /**
     * Created on first use.
     */
    val bTManager: BTManager? by lazy { BTManager(this) }

    /**
     * Created on first use once Bluetooth is on, and null until then. BleActivity binds it after the
     * switch-on dialog has turned Bluetooth on.
     */
    var bLEManager: BLEManager? = null
        get() {
            // Checked on every read, so the getter stays null while Bluetooth is off and builds
            // the manager on the first read after it is on.
            if (field == null && BluetoothAdapter.getDefaultAdapter()?.isEnabled == true) {
                field = BLEManager(this, workerManager)
            }
            return field
        }
        private set
}
