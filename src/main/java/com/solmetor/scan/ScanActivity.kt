/*
 * Shows the readers found while the screen is in front, adding each scan result to the list
 * adapter. startFindDevices runs in onResume and stopFindDevices in onPause, while the connection
 * receiver stays registered from onCreate to onDestroy, so a connection that completes while
 * paused still closes the screen. A tap stops finding, shows the row's progress bar and connects.
 */
package com.solmetor.scan

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.solmetor.BleActivity
import com.solmetor.R
import com.solmetor.util.ConstantsKt.GENERAL_INFORMATION_BROADCAST_RECEIVER
import com.solmetor.util.Globals.INSTANCE as Globals

/**
 * Lists the tag readers in range while it is shown; a tap connects to one, and once it is
 * connected the screen goes back to where it was opened from.
 */
class ScanActivity : BleActivity() {

    private val devices = mutableListOf<BluetoothDevice>()
    private lateinit var deviceListAdapter: DeviceListAdapter

    private val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Any broadcast on the general-information action triggers a check of the shared
            // connection status; the intent itself is not read.
            if (Globals.connectionStatus == "Connected") finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        // The tap stops finding before connecting, and the progress bar shown is the one inside
        // the tapped row's own view.
        deviceListAdapter = DeviceListAdapter(this, devices, ItemClickListener { device, view ->
            stopFindDevices()
            view.findViewById<View>(R.id.progress_bar).visibility = View.VISIBLE
            connect(device)
        })
        val deviceList = findViewById<RecyclerView>(R.id.deviceList)
        deviceList.layoutManager = LinearLayoutManager(this)
        deviceList.adapter = deviceListAdapter
        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(connectionReceiver, IntentFilter(GENERAL_INFORMATION_BROADCAST_RECEIVER))
    }

    override fun onResume() {
        super.onResume()
        startFindDevices()
    }

    override fun onPause() {
        stopFindDevices()
        super.onPause()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(connectionReceiver)
        super.onDestroy()
    }

    /**
     * The whole list is redrawn after each device is added.
     */
    override fun onBLEDevice(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
        deviceListAdapter.addDevice(device)
        deviceListAdapter.notifyDataSetChanged()
    }
}
