package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions (play-services-maps), which no registry serves for the
 * support library: what GoogleMap.addMarker builds a Marker from.
 */
public final class MarkerOptions {
    /**
     * There are no anchor, zIndex or visible options here, unlike Google Maps.
     */
    LatLng position;
    BitmapDescriptor icon;
    String title;
    String snippet;
    float alpha = 1.0f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }
}
