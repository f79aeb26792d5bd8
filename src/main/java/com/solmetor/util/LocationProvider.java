package com.solmetor.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import b.e.b.i;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.d;
import com.google.android.gms.location.f;
import com.solmetor.BleActivity;
import com.solmetor.R;

import java.util.Iterator;

/**
 * Feeds fused location updates into Globals; needs fine location permission first.
 */
public final class LocationProvider extends BleActivity {
    com.google.android.gms.location.b_2 fusedLocationClient;
    private LocationRequest locationRequest = new LocationRequest();

    private d locationCallback;


    public final void startLocationUpdates(Context context) {
        i.b(context, "context");
        if (android.support.v4.content.a_2.b(context, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            // Explains the permission only if the system says a rationale should be shown;
            // otherwise returns without requesting updates.
            if (android.support.v4.app.a_2.a((Activity) this, "android.permission.ACCESS_FINE_LOCATION")) {
                String str = "android.permission.ACCESS_FINE_LOCATION";
                String string = getString(R.string.location_permission_description);
                i.a(string, "getString(R.string.locat…n_permission_description)");
                permissionRequestDialogBox(string, str, 0);
                return;
            }
            return;
        }
        // Interval 2000 ms, fastest 1000 ms.
        LocationRequest request = this.locationRequest.a(2000).b(1000);
        i.a(request, "locationRequest.setInter….setFastestInterval(1000)");
        request.a(102);
        this.fusedLocationClient = f.a(context);
        this.locationCallback = new d() {
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    // Every location in the batch overwrites the previous one, so the last one
                    // wins.
                    Iterator it = locationResult.a().iterator();
                    while (it.hasNext()) {
                        Location location = (Location) it.next();
                        Globals globals = Globals.INSTANCE;
                        i.a(location, "location");
                        globals.setLocationLat(String.valueOf(location.getLatitude()));
                        Globals.INSTANCE.setLocationLon(String.valueOf(location.getLongitude()));
                        Log.d("lat", "Lat1:" + Globals.INSTANCE.getLocationLat());
                        Log.d("lat", "Lon1:" + Globals.INSTANCE.getLocationLon());
                    }
                }
            }
        };
        com.google.android.gms.location.b_2 fusedLocationClient = this.fusedLocationClient;
        if (fusedLocationClient == null) {
            i.b("fusedLocationClient");
        }
        LocationRequest locationRequest = this.locationRequest;
        d locationCallback = this.locationCallback;
        if (locationCallback == null) {
            i.b("locationCallback");
        }
        fusedLocationClient.a(locationRequest, locationCallback, null);
    }

    public final void stopLocationUpdates() {
        // Skips the call when updates were never started.
        if (this.fusedLocationClient != null) {
            com.google.android.gms.location.b_2 fusedLocationClient = this.fusedLocationClient;
            if (fusedLocationClient == null) {
                i.b("fusedLocationClient");
            }
            d locationCallback = this.locationCallback;
            if (locationCallback == null) {
                i.b("locationCallback");
            }
            fusedLocationClient.a(locationCallback);
        }
    }
}
