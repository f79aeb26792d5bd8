package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' VisibleRegion (play-services-maps), which no registry serves for the
 * support library: the part of the world the map's view shows.
 */
public final class VisibleRegion {
    /**
     * Only the bounds are given; Google Maps also gives the four corners.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
