/*
 * Gives reflective read and write access to the fusedLocationClient field of the LocationProvider
 * passed to the constructor, which becomes the receiver. get reads that field and throws an
 * uninitialized-property exception while it is still null, which holds until startLocationUpdates
 * gets past its permission check. set writes the field with a plain cast. The name, owner and
 * signature methods describe the property to Kotlin reflection.
 */
package com.solmetor.util;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference0;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

import com.google.android.gms.location.FusedLocationProviderClient;

final class FusedLocationClientProperty extends MutablePropertyReference0 {
    FusedLocationClientProperty(LocationProvider locationProvider) {
        super(locationProvider);
    }

    public Object get() {
        FusedLocationProviderClient fusedLocationClient = ((LocationProvider) this.receiver).fusedLocationClient;
        if (fusedLocationClient == null) {
            // Throws, so a null client is never returned to the caller.
            Intrinsics.throwUninitializedPropertyAccessException("fusedLocationClient");
        }
        return fusedLocationClient;
    }

    public String getName() {
        return "fusedLocationClient";
    }

    public KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(LocationProvider.class);
    }

    public String getSignature() {
        return "getFusedLocationClient()Lcom/google/android/gms/location/FusedLocationProviderClient;";
    }

    public void set(Object obj) {
        ((LocationProvider) this.receiver).fusedLocationClient = (FusedLocationProviderClient) obj;
    }
}
