package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' CameraPosition (play-services-maps), which no registry serves for the
 * support library: the point at the centre of the map's padded area and the zoom level.
 */
public final class CameraPosition {
    /**
     * There is no bearing, no tilt and no equals, unlike Google Maps' CameraPosition.
     */
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
