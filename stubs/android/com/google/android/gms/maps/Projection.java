package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Maps' Projection (play-services-maps), which no registry serves for the
 * support library: a snapshot of the camera and of the map view's size (in dp), turned into the
 * visible region with the Web Mercator projection (the world is 256 dp wide at zoom 0 and doubles
 * with each zoom level). The camera target sits at the centre of the area inside the padding.
 */
public final class Projection {
    final CameraPosition camera;
    final double width;
    final double height;
    final double padLeft;
    final double padTop;
    final double padRight;
    final double padBottom;
    final float density;

    Projection(CameraPosition camera, double width, double height,
               double padLeft, double padTop, double padRight, double padBottom, float density) {
        this.camera = camera;
        this.density = density;
        this.width = width;
        this.height = height;
        this.padLeft = padLeft;
        this.padTop = padTop;
        this.padRight = padRight;
        this.padBottom = padBottom;
    }

    /**
     * Only getVisibleRegion is offered; Google Maps' Projection also has toScreenLocation and
     * fromScreenLocation, which this stub lacks.
     */
    public VisibleRegion getVisibleRegion() {
        double world = worldSize(camera.zoom);
        double left = lngToX(camera.target.longitude, world) - (padLeft + (width - padLeft - padRight) / 2.0);
        double top = latToY(camera.target.latitude, world) - (padTop + (height - padTop - padBottom) / 2.0);
        double west = width >= world ? -180.0 : xToLng(left, world);
        double east = width >= world ? Math.nextDown(180.0) : xToLng(left + width, world);
        LatLng southwest = new LatLng(yToLat(top + height, world), west);
        LatLng northeast = new LatLng(yToLat(top, world), east);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    static double lngToX(double longitude, double world) {
        return (longitude + 180.0) / 360.0 * world;
    }

    static double latToY(double latitude, double world) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * world;
    }

    static double xToLng(double x, double world) {
        return x / world * 360.0 - 180.0;
    }

    static double yToLat(double y, double world) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / world))));
    }
}
