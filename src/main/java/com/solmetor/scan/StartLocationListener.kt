/*
 * Location success callback that copies a non-null fix's latitude and longitude, as strings, into
 * the shared Globals object; null leaves prior values.
 */
package com.solmetor.scan

import android.location.Location
import com.google.android.gms.tasks.OnSuccessListener
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals

internal object StartLocationListener : OnSuccessListener<Location> {
    override fun onSuccess(location: Location?) {
        if (location != null) {
            Globals.locationLat = location.latitude.toString()
            Globals.locationLon = location.longitude.toString()
        }
    }
}
