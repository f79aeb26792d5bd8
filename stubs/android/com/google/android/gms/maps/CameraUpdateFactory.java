package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' CameraUpdateFactory (play-services-maps), which no registry serves for
 * the support library. Zoom levels are kept within GoogleMap.MIN_ZOOM..MAX_ZOOM.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(Projection current) {
                return new CameraPosition(latLng, GoogleMap.clampZoom(zoom));
            }
        };
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit in the map's padded area,
     * less padding pixels on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(Projection current) {
                double pad = padding / current.density;
                // Before layout this gives width 1, whereas Google Maps throws
                // IllegalStateException.
                double width = Math.max(1.0, current.width - current.padLeft - current.padRight - 2 * pad);
                double height = Math.max(1.0, current.height - current.padTop - current.padBottom - 2 * pad);
                double world = Projection.worldSize(0f);
                double west = Projection.lngToX(bounds.southwest.longitude, world);
                double spanX = Projection.lngToX(bounds.northeast.longitude, world) - west;
                if (spanX < 0) spanX += world;
                double north = Projection.latToY(bounds.northeast.latitude, world);
                double spanY = Projection.latToY(bounds.southwest.latitude, world) - north;
                double zoom = Math.min(log2(width / spanX), log2(height / spanY));
                LatLng centre = new LatLng(Projection.yToLat(north + spanY / 2, world),
                        Projection.xToLng(west + spanX / 2, world));
                return new CameraPosition(centre, GoogleMap.clampZoom((float) zoom));
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
