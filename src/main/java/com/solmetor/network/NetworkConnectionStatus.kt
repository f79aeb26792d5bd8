package com.solmetor.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import com.solmetor.R
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_MOBILE
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_NOT_CONNECTED
import com.solmetor.network.NetworkConnectionStatusKt.TYPE_WIFI
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals

open class NetworkConnectionStatus : BroadcastReceiver() {
    private fun getConnectivityStatusString(context: Context): String {
        // Maps the codes from getConnectivityStatus to display strings; any unknown code reads as
        // not connected.
        return when (getConnectivityStatus(context)) {
            TYPE_WIFI -> context.getString(R.string.wifi_enabled)
            TYPE_MOBILE -> context.getString(R.string.mobile_data_enabled)
            else -> context.getString(R.string.not_connected_to_internet)
        }
    }

    // TYPE_WIFI, TYPE_MOBILE or TYPE_NOT_CONNECTED
    fun getConnectivityStatus(context: Context): Int {
        val cm = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // A null active network means no connection.
        val activeNetwork = cm.activeNetworkInfo
        if (null != activeNetwork) {
            // Only Wi-Fi and mobile count as connected; other transports such as Ethernet don't.
            return when (activeNetwork.type) {
                ConnectivityManager.TYPE_WIFI -> TYPE_WIFI
                ConnectivityManager.TYPE_MOBILE -> TYPE_MOBILE
                else -> TYPE_NOT_CONNECTED
            }
        }
        return TYPE_NOT_CONNECTED
    }

    /**
     * Collapses Wi-Fi and mobile into one "Connected" state, so the shared status never records
     * which transport is in use.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val connected =
            if (getConnectivityStatus(context) == TYPE_NOT_CONNECTED) "Disconnected" else "Connected"
        Globals.setNetworkConnectionStatus(connected)
    }
}
