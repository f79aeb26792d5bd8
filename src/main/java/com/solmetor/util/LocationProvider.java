/*
 * startLocationUpdates checks fine location permission, sets a balanced-power request every 2
 * seconds, 1 at fastest, and registers a callback that writes each reported latitude and longitude
 * into Globals as text. stopLocationUpdates unregisters that callback. Without permission it may
 * show a rationale dialog through BleActivity and returns without asking for updates.
 */
package com.solmetor.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.solmetor.BleActivity;
import com.solmetor.R;

/**
 * Feeds fused location updates into Globals; needs fine location permission first.
 * A plain object its screen holds; the screen passes itself as the context to ask through.
 */
public final class LocationProvider {
    com.google.android.gms.location.FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest = new LocationRequest();

    private LocationCallback locationCallback;


    public final void startLocationUpdates(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The context must be an Activity here, and a BleActivity for the dialog, or the casts
            // throw ClassCastException.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                String string = context.getString(R.string.location_permission_description);
                ((BleActivity) context).permissionRequestDialogBox(string, Manifest.permission.ACCESS_FINE_LOCATION, 0);
                return;
            }
            // No rationale is due, so nothing is shown and no updates start.
            return;
        }
        // Intervals are in milliseconds.
        this.locationRequest.setInterval(2000).setFastestInterval(1000)
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Each call replaces the client and callback fields, so stopLocationUpdates removes only
        // the callback from the latest call.
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        this.locationCallback = new LocationCallback() {
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    // A batch may hold several fixes; Globals ends up with the last one in the
                    // list.
                    for (Location location : locationResult.getLocations()) {
                        Globals.INSTANCE.setLocationLat(String.valueOf(location.getLatitude()));
                        Globals.INSTANCE.setLocationLon(String.valueOf(location.getLongitude()));
                        Log.d("lat", "Lat1:" + Globals.INSTANCE.getLocationLat());
                        Log.d("lat", "Lon1:" + Globals.INSTANCE.getLocationLon());
                    }
                }
            }
        };
        this.fusedLocationClient.requestLocationUpdates(this.locationRequest, this.locationCallback, null);
    }

    public final void stopLocationUpdates() {
        // The client stays null until a start call passes the permission check, so stopping before
        // that does nothing.
        if (this.fusedLocationClient != null) {
            this.fusedLocationClient.removeLocationUpdates(this.locationCallback);
        }
    }
}
