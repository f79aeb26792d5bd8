package com.solmetor.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.solmetor.BleActivity;
import com.solmetor.R;

import java.util.Iterator;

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
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            // Explains the permission only if the system says a rationale should be shown;
            // otherwise returns without requesting updates.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, "android.permission.ACCESS_FINE_LOCATION")) {
                String str = "android.permission.ACCESS_FINE_LOCATION";
                String string = context.getString(R.string.location_permission_description);
                Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.locat…n_permission_description)");
                ((BleActivity) context).permissionRequestDialogBox(string, str, 0);
                return;
            }
            return;
        }
        // Interval 2000 ms, fastest 1000 ms.
        LocationRequest request = this.locationRequest.setInterval(2000).setFastestInterval(1000);
        Intrinsics.checkExpressionValueIsNotNull(request, "locationRequest.setInter….setFastestInterval(1000)");
        request.setPriority(102);
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        this.locationCallback = new LocationCallback() {
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    // Every location in the batch overwrites the previous one, so the last one
                    // wins.
                    Iterator it = locationResult.getLocations().iterator();
                    while (it.hasNext()) {
                        Location location = (Location) it.next();
                        Globals globals = Globals.INSTANCE;
                        Intrinsics.checkExpressionValueIsNotNull(location, "location");
                        globals.setLocationLat(String.valueOf(location.getLatitude()));
                        Globals.INSTANCE.setLocationLon(String.valueOf(location.getLongitude()));
                        Log.d("lat", "Lat1:" + Globals.INSTANCE.getLocationLat());
                        Log.d("lat", "Lon1:" + Globals.INSTANCE.getLocationLon());
                    }
                }
            }
        };
        com.google.android.gms.location.FusedLocationProviderClient fusedLocationClient = this.fusedLocationClient;
        if (fusedLocationClient == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fusedLocationClient");
        }
        LocationRequest locationRequest = this.locationRequest;
        LocationCallback locationCallback = this.locationCallback;
        if (locationCallback == null) {
            Intrinsics.throwUninitializedPropertyAccessException("locationCallback");
        }
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    public final void stopLocationUpdates() {
        // Skips the call when updates were never started.
        if (this.fusedLocationClient != null) {
            com.google.android.gms.location.FusedLocationProviderClient fusedLocationClient = this.fusedLocationClient;
            if (fusedLocationClient == null) {
                Intrinsics.throwUninitializedPropertyAccessException("fusedLocationClient");
            }
            LocationCallback locationCallback = this.locationCallback;
            if (locationCallback == null) {
                Intrinsics.throwUninitializedPropertyAccessException("locationCallback");
            }
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }
}
