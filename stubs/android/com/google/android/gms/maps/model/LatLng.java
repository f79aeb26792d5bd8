package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' LatLng (play-services-maps), which no registry serves for the support
 * library: a point in degrees; latitude is clamped to [-90, 90] and longitude wrapped into
 * [-180, 180).
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = (-180.0 <= longitude && longitude < 180.0)
                ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LatLng)) return false;
        LatLng that = (LatLng) other;
        return Double.compare(latitude, that.latitude) == 0 && Double.compare(longitude, that.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
