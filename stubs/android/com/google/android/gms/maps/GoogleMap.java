package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (play-services-maps), which no registry serves for the
 * support library. Nothing is drawn: the map keeps its markers, the open info window and the
 * camera in memory over a plain View, whose size (in dp) the projection uses.
 * Camera changes take effect at once; their listeners and callbacks (camera move, then finish,
 * then camera idle) run on the next turn of the main looper, and a newer change cancels one whose
 * callbacks have not run yet. The map counts as loaded once its view has been laid out.
 * There are no touches, so the map itself never calls the marker click listener.
 */
public class GoogleMap {
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM);
    private int padLeft, padTop, padRight, padBottom;

    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;

    private Marker infoWindowMarker;
    private View infoWindow;

    private Runnable pendingCameraChange;
    private CancelableCallback pendingCallback;

    private final Marker.Host host = new Marker.Host() {
        @Override
        public void onRemove(Marker marker) {
            onHideInfoWindow(marker);
            markers.remove(marker);
        }

        @Override
        public void onShowInfoWindow(Marker marker) {
            if (!markers.contains(marker) || !marker.isVisible()) return;
            View window = null;
            if (infoWindowAdapter != null) {
                window = infoWindowAdapter.getInfoWindow(marker);
                if (window == null) window = infoWindowAdapter.getInfoContents(marker);
            }
            infoWindowMarker = marker;
            // If there is no adapter, or both of its methods give null, this stays null, whereas
            // Google Maps draws its default info window.
            infoWindow = window;
        }

        @Override
        public void onHideInfoWindow(Marker marker) {
            if (infoWindowMarker != marker) return;
            infoWindowMarker = null;
            infoWindow = null;
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    };

    GoogleMap(View view) {
        this.view = view;
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(host, options);
        markers.add(marker);
        return marker;
    }

    /** Not Google's: the markers on the map, in the order they were added, for a test to look at. */
    public final List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Removes every marker (and so the open info window). */
    public final void clear() {
        infoWindowMarker = null;
        infoWindow = null;
        markers.clear();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final Projection getProjection() {
        float density = view.getResources().getDisplayMetrics().density;
        return new Projection(camera, view.getWidth() / density, view.getHeight() / density,
                padLeft / density, padTop / density, padRight / density, padBottom / density, density);
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        padLeft = left;
        padTop = top;
        padRight = right;
        padBottom = bottom;
    }

    public final void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public final void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // durationMs is ignored, whereas Google Maps animates over that many milliseconds.
        changeCamera(update, callback);
    }

    private void changeCamera(CameraUpdate update, final CancelableCallback callback) {
        if (pendingCameraChange != null) {
            mainHandler.removeCallbacks(pendingCameraChange);
            CancelableCallback cancelled = pendingCallback;
            pendingCameraChange = null;
            pendingCallback = null;
            if (cancelled != null) cancelled.onCancel();
        }
        camera = update.apply(getProjection());
        pendingCallback = callback;
        pendingCameraChange = new Runnable() {
            @Override
            public void run() {
                pendingCameraChange = null;
                pendingCallback = null;
                if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
                if (callback != null) callback.onFinish();
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        };
        mainHandler.post(pendingCameraChange);
    }

    /** Calls back once, after the map's view has been laid out. */
    public final void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) return;
        final Runnable loaded = new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        };
        if (view.isLaidOut()) {
            mainHandler.post(loaded);
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mainHandler.post(loaded);
            }
        });
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    @Override
    public String toString() {
        return "GoogleMap{" + camera + ", markers=" + markers.size() + ", infoWindow="
                + (infoWindowMarker == null ? "none" : infoWindowMarker.toString()) + "}";
    }
}
