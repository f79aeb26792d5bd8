package com.solmetor.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import com.solmetor.R
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals

open class NetworkConnectionStatus : BroadcastReceiver() {
    private fun getConnectivityStatusString(context: Context): String {
        var status: String = ""
        // Maps the numeric codes from getConnectivityStatus to display strings; any unknown code
        // reads as not connected.
        status = when (getConnectivityStatus(context)) {
            1 -> context.getString(R.string.wifi_enabled)
            2 -> context.getString(R.string.mobile_data_enabled)
            else -> context.getString(R.string.not_connected_to_internet)
        }
        return status
    }

    // 1 = Wi-Fi, 2 = mobile data, 0 = not connected
    fun getConnectivityStatus(context: Context): Int {
        val cm = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // A null active network means no connection, so zero is returned below.
        val activeNetwork = cm.activeNetworkInfo
        if (null != activeNetwork) {
            // Only Wi-Fi and mobile count as connected; other transports such as Ethernet yield
            // zero.
            return when (activeNetwork.type) {
                ConnectivityManager.TYPE_WIFI -> 1
                ConnectivityManager.TYPE_MOBILE -> 2
                else -> 0
            }
        }
        return 0
    }

    /**
     * Collapses Wi-Fi and mobile into one "Connected" state, so the shared status never records
     * which transport is in use.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val connected =
            if (getConnectivityStatus(context) == 0) "Disconnected" else "Connected"
        Globals.setNetworkConnectionStatus(connected)
    }
}
