package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Maps' CameraUpdate (play-services-maps), which no registry serves for the
 * support library: works out the new camera from the map's current projection.
 */
public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /**
     * Google's CameraUpdate has no such method.
     */
    abstract CameraPosition apply(Projection current);
}
