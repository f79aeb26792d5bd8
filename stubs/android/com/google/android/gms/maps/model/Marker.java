package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (play-services-maps), which no registry serves for the support
 * library: a marker held in memory by the map that added it. Removing it, or opening or closing
 * its info window, goes through that map.
 */
public final class Marker {
    /** The map side of a marker: the stand-in's own wiring between model and map. */
    public interface Host {
        void onRemove(Marker marker);

        void onShowInfoWindow(Marker marker);

        void onHideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Host host;
    private LatLng position;
    private BitmapDescriptor icon;
    /**
     * Title, snippet and alpha are fixed at creation, with no setTitle, setSnippet or setAlpha as
     * Google Maps' Marker has.
     */
    private final String title;
    private final String snippet;
    private final float alpha;
    private float zIndex = 0.0f;
    private boolean visible = true;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
        this.snippet = options.snippet;
        this.alpha = options.alpha;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public float getAlpha() {
        return alpha;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) host.onHideInfoWindow(this);
    }

    public void showInfoWindow() {
        host.onShowInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.onHideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void remove() {
        host.onRemove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + position + ", title=" + title + ", alpha=" + alpha + ", zIndex=" + zIndex
                + ", visible=" + visible + ", icon=" + (icon != null) + "}";
    }
}
