package com.solmetor.util;

import b.e.b.i;
import b.e.b.l;
import b.e.b.o;
import b.g.d;

import com.google.android.gms.location.b_2;

/**
 * Property accessor for fusedLocationClient; get fails when the field has not been set yet.
 */
final class FusedLocationClientProperty extends l {
    FusedLocationClientProperty(LocationProvider locationProvider) {
        super(locationProvider);
    }

    public Object get() {
        b_2 fusedLocationClient = ((LocationProvider) this.receiver).fusedLocationClient;
        if (fusedLocationClient == null) {
            i.b("fusedLocationClient");
        }
        return fusedLocationClient;
    }

    public String getName() {
        return "fusedLocationClient";
    }

    public d getOwner() {
        return o.a(LocationProvider.class);
    }

    public String getSignature() {
        // Must stay in step with the field's name and type.
        return "getFusedLocationClient()Lcom/google/android/gms/location/FusedLocationProviderClient;";
    }

    public void set(Object obj) {
        ((LocationProvider) this.receiver).fusedLocationClient = (b_2) obj;
    }
}
