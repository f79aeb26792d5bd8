/*
 * Location success callback that stores the fix's latitude and longitude as strings in the shared
 * Globals object; a null location leaves the earlier values in place.
 */
package com.solmetor.scan

import android.location.Location
import com.google.android.gms.tasks.OnSuccessListener
import com.solmetor.util.Globals
import com.solmetor.util.Globals.INSTANCE as Globals

internal object PermissionLocationListener : OnSuccessListener<Location> {
    override fun onSuccess(location: Location?) {
        if (location != null) {
            Globals.locationLat = location.latitude.toString()
            Globals.locationLon = location.longitude.toString()
        }
    }

}
