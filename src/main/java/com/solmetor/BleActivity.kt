package com.solmetor

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.solmetor.ble.BLEManager
import com.solmetor.ble.OnBLEConnectionListener
import com.solmetor.ble.OnBLEScanListener
import com.solmetor.ble.OnBtListener
import com.solmetor.ble.OnDeviceData
import com.solmetor.bluetooth.BTManager
import com.solmetor.brand.ToolIDActivityManager
import com.solmetor.brand.seco.activity.SecoBaseActivity
import com.solmetor.brand.seco.manager.SecoActivityManager
import com.solmetor.util.ConstantsKt.GENERAL_INFORMATION_BROADCAST_RECEIVER
import com.solmetor.util.ConstantsKt.RECEIVE_TAG_ID_BROADCAST_RECEIVER
import com.solmetor.util.CustomDialogs
import com.solmetor.util.CustomProgressBar
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals
import com.solmetor.util.MyLog.Companion as MyLog

import java.util.UUID

/**
 * This class manage all the BLE communication, instantiation, finding the pens, scanning, connecting
 * and so on...
 */

open class BleActivity : SecoBaseActivity(), OnBLEScanListener, OnBtListener, OnDeviceData {

    private val TAG: String = BleActivity::class.java.name
    private var isNotShowing = true
    val connectionStatusChanged = Intent(GENERAL_INFORMATION_BROADCAST_RECEIVER)
    private lateinit var customProgress: CustomProgressBar
    private var defaultBLEAdapter: BluetoothAdapter? = null
    private var mApp: AppApplication? = null
    private var mBTManager: BTManager? = null
    private var mBleManager: BLEManager? = null

    companion object {
        /** The listener of the last connect call, which outlives its screen to report the link. */
        private var connectionListener: OnBLEConnectionListener? = null
    }

    /**
     * Use an instance of [SecoActivityManager] for a Seco Pen
     */
    override fun instantiateActivityManager(): ToolIDActivityManager {
        return SecoActivityManager(this)
    }

    /**
     * Callback to implement after starting the scanning for BLE devices
     */
    override fun onStartBLEScanning() {}

    /**
     * Callback to implement after stopping the scan.
     *
     * Call this callback once any of the following cases
     * happen:
     * User calls [BLEManager.stopScan]
     * Elapsed time set in [.BLEManager] expired.
     *
     * @param result Determines whether at least one pen was
     * detected while scanning
     */
    override fun onStopBLEScanning(result: Int) {
        MyLog.d(TAG, getString(R.string.BLESize) + mApp!!.bLEManager!!.getDevicesInRange().size)
        if (result == OnBLEScanListener.SCAN_RESULT_FAILED) {
            showToast(getString(R.string.noPenFound))
        }
    }

    /**
     * Callback fired while a BLE device is being discovered during
     * scanning.
     */
    override fun onBLEDevice(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {}

    /**
     * Define all the actions you want to fire when your BT is enabled.
     */
    override fun onBtEnabled() {
    }

    /**
     * Stores the retrieved battery status and broadcasts the update.
     */
    override fun onBatteryValue(value: Int) {
        // Stored as a string; the disconnect path resets it to empty.
        Globals.batteryStatus = "" + value
        MyLog.d("Tag", "onBatteryValue")
        var intent = Intent(GENERAL_INFORMATION_BROADCAST_RECEIVER)
        var localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Every time your Bluetooth is disabled: define actions for your BLE device, like disconnecting.
     */
    override fun onBtDisabled() {
        mApp?.bLEManager?.disconnectBLE()
    }

    /**
     * Define in this callback your code to handle the Bluetooth crash.
     */
    override fun onBluetoothCrash(msg: String?) {
    }

    /**
     * Every time a tagId is taken: stores it and broadcasts the update.
     */
    override fun onTagValue(tagValue: String?) {
        // Null tags are dropped, so Globals.tagId keeps its previous value and no broadcast is
        // sent.
        if (tagValue != null) {
            Globals.tagId = tagValue
            var intent = Intent(RECEIVE_TAG_ID_BROADCAST_RECEIVER)
            MyLog.d("Tag", "onTagValue")
            var localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
            localBroadcastManager.sendBroadcast(intent)
        }
    }

    /**
     * Connect to a Bluetooth Low Energy device.
     *
     * Once this call succeeds, [OnBLEConnectionListener] callbacks will return with their respectives
     * implementations. See [OnBLEConnectionListener][.OnBLEConnectionListener] for further info.
     *
     * @return true if the connection was requested,
     * false, otherwise: there's already a connected device.
     */
    fun connect(device: BluetoothDevice): Boolean {
        if (mApp!!.bLEManager!!.isConnected())
        {
            showToast(getString(R.string.BLEAlreadyConnected))
            return false
        }

        // Each connect call that gets past the connected check replaces the listener an earlier one
        // added, so every connection event is handled once.
        mApp!!.bLEManager!!.removeConnectListener(connectionListener)
        connectionListener = object : OnBLEConnectionListener {
            override fun onBLEConnect() {
                showToast(getString(R.string.BLEConnected))
                Globals.connectionStatus = "Connected"
                var localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
                // Reuses the same connectionStatusChanged intent for both connect and disconnect.
                // Receivers read Globals.connectionStatus to tell the two apart.
                localBroadcastManager.sendBroadcast(connectionStatusChanged)
            }

            override fun onBLEDeviceServices(uuids: MutableList<UUID>?) {
                MyLog.d(TAG, getString(R.string.BLEServiceReady))
            }

            override fun onBLEDisconnect() {
                showToast(getString(R.string.BLEDisconnected))
                Globals.connectionStatus = "Disconnected"
                // Clears the battery value so a stale reading is not shown after the device
                // disconnects.
                Globals.batteryStatus = ""
                var localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
                localBroadcastManager.sendBroadcast(connectionStatusChanged)

            }
        }
        mApp!!.bLEManager!!.addConnectListener(connectionListener)

        mApp!!.bLEManager!!.requestDeviceConnection(device)

        return true
    }

    /**
     * Starts scanning for BLE devices
     */
    fun startFindDevices(): Boolean {
        // mApp is null while Bluetooth has been off since the app started, which reads as disabled.
        if (mApp?.bTManager?.isEnabled() != true) {
            MyLog.d(TAG, getString(R.string.BTNotEnabled))
            return false
        } else if (mApp!!.bLEManager!!.isScanning()) {
            MyLog.d(TAG, getString(R.string.BLEAlreadyScanninng))
            return true
        }


        mApp!!.bLEManager!!.startScan()

        return true
    }

    /**
     * Stop scanning for BLE devices
     */
    fun stopFindDevices() {
        if (mApp?.bLEManager?.isScanning() == true) {
            MyLog.d(TAG, getString(R.string.stopBLEScanning))

            mApp?.bLEManager?.stopScan()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        customProgress = CustomProgressBar(this)
        defaultBLEAdapter = BluetoothAdapter.getDefaultAdapter()

        // Without an adapter, init would dereference null. Returning right after finish keeps init
        // from running.
        if (defaultBLEAdapter == null) {
            Toast.makeText(this, getString(R.string.device_does_not_support_bt), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        init()
    }

    override fun onPause() {
        super.onPause()
        // Listeners are registered only while the activity is in the foreground. This is paired
        // with onResume so callbacks do not reach a paused activity.
        mBTManager?.removeListener(this)
        mBleManager?.removeScanListener(this)
        mBleManager?.removeDataListener(this)
    }

    override fun onResume() {
        super.onResume()
        mBTManager?.addListener(this)
        mBleManager?.addScanListener(this)
        mBleManager?.addDataListener(this)
    }

    override fun onStart() {
        super.onStart()
        // Compared with true explicitly, which also works if the flag is a nullable Boolean.
        if (Globals.isNotificationActivated == true) {
            displayNotification()
        }
    }

    override fun onStop() {
        super.onStop()
        // Hides in onStop what onStart displayed, so the notification shows only while the
        // activity is visible.
        hideNotification()
    }

    fun getBatteryValue()
    {
        mApp?.bLEManager?.getBattery()
    }

    private fun init() {
        // Binds the managers only when Bluetooth is already on or an earlier start initialised it.
        // Otherwise they stay null until firstInit runs from the switch-on dialog.
        if (defaultBLEAdapter!!.isEnabled || Globals.bleInitializationStatus) {
            mApp = applicationContext as AppApplication
            mBTManager = mApp!!.bTManager
            mBleManager = mApp!!.bLEManager
            // Once set, later activities bind immediately and the dialog skips connectBLE.
            Globals.bleInitializationStatus = true
        }
    }

    private fun firstInit() {
        mApp = applicationContext as AppApplication
        mBTManager= mApp!!.bTManager
        mBleManager = mApp!!.bLEManager

        // Registers the listeners here because onResume already ran while mBTManager and
        // mBleManager were null. Without this no callbacks arrive until the next pause and resume.
        mBTManager?.addListener(this)
        mBleManager?.addScanListener(this)
        mBleManager?.addDataListener(this)
        Globals.bleInitializationStatus = true
    }

    private fun connectBLE() {
        // Polls the adapter every 500 ms for up to 4000 ms while Bluetooth switches on. onFinish
        // runs either early, when a tick sees the adapter enabled, or when the 4 s elapse. It runs
        // even if the adapter never came on.
        var timer = object : CountDownTimer(4000, 500) {
            override fun onFinish() {
                // Must run before showTick. Until now the managers are null, so the onResume
                // registration added nothing.
                firstInit()
                showTick()
                // Stops any remaining ticks after an early finish, so firstInit and showTick do
                // not run again on a later tick.
                cancel()
            }

            override fun onTick(millisUntilFinished: Long) {
                var bTAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                if (bTAdapter.isEnabled) {
                    onFinish()
                }
            }

        }
        timer.start()
    }

    private fun showProgress(showProgress: Boolean, message: String) {
        // isNotShowing prevents a second show of the same progress. Any call that does not both
        // ask to show and find nothing showing hides it, including a repeated show request.
        if (showProgress && isNotShowing) {
            customProgress.show(message, true, false)
            isNotShowing = false
        } else {
            customProgress.notShow()
            isNotShowing = true
        }
    }

    private fun showTick() {
        customProgress.showTick()
        // Keeps the tick visible for 500 ms, then hides the progress.
        var timer = object : CountDownTimer(500, 500) {
            override fun onFinish() {
                showProgress(false, "")
            }

            override fun onTick(millisUntilFinished: Long) {
            }

        }
        timer.start()
    }

    fun btIsOffDialog(bluetoothAdapter: BluetoothAdapter)
    {
        var customDialog: CustomDialogs = CustomDialogs()
        var dialog: Dialog = customDialog.generalDialogTwoButton(this)

        var title = dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonTitle)
        title.text = getString(R.string.bluetooth_is_off)

        var description = dialog.findViewById<TextView>(R.id.textViewDialogGeneralTwoButtonDescription)
        description.text = getString(R.string.bluetooth_is_needed)

        var right = dialog.findViewById<Button>(R.id.btnDialogGeneralRight1)
        right.text = getString(R.string.switch_on)

        var left = dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2)
        left.text = getString(R.string.cancel)

        dialog.findViewById<Button>(R.id.btnDialogGeneralRight1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                // enable() returns true only when switching on was started. After that, connectBLE
                // waits for the adapter to report enabled.
                if (bluetoothAdapter.enable())
                {
                    // Skips the wait when the managers are already bound, since init did it
                    // earlier.
                    if (!Globals.bleInitializationStatus)
                    {
                        connectBLE()
                        showProgress(true, getString(R.string.switching_on))
                    }
                }
            }
        })

        dialog.findViewById<Button>(R.id.btnDialogGeneralLeft2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })

        dialog.show()
    }
}
