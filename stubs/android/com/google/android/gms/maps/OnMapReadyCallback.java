package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps), which no registry serves for
 * the support library.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
