/*
 * Stand-in for AMap's map (com.amap.api.maps), a map renderer that can't run here: it draws nothing, but
 * keeps its camera, markers, location layer and listeners. The camera works in Web Mercator at 256 pixels
 * a tile, like the real map. Moving it tells the camera listener set at that time, on the main thread; a
 * drag on the MapView pans it; a tap calls the marker listener for a marker under the finger, else the
 * click listener with the point tapped. The location layer activates the LocationSource when turned on.
 */
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    private static final float MIN_ZOOM = 3, MAX_ZOOM = 20;

    final Handler handler = new Handler(Looper.getMainLooper());
    private final MapView view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10);
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    OnMapLoadedListener mapLoadedListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapTouchListener mapTouchListener;
    private OnCameraChangeListener cameraChangeListener;
    private float downX, downY;
    private boolean dragging;

    /**
     * Fixes sent to this listener are dropped and no position is kept, while the real AMap draws
     * each fix it receives on its location layer.
     */
    private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The style is ignored in this stub, while the real AMap uses it to draw the user's position
     * marker and its accuracy circle.
     */
    public void setMyLocationStyle(MyLocationStyle style) {
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) locationSource.deactivate();
        locationSource = source;
        if (myLocationEnabled && source != null) source.activate(myLocationListener);
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (locationSource == null) return;
        if (enabled) locationSource.activate(myLocationListener);
        else locationSource.deactivate();
    }

    /**
     * The type is ignored in this stub, while the real AMap uses it to choose whether the map just
     * shows the user's position or follows and rotates with it.
     */
    public void setMyLocationType(int type) {
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mapTouchListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = update.zoom != null ? update.zoom : camera.zoom;
        if (update.bounds != null) {
            double west = x(update.bounds.southwest.longitude), east = x(update.bounds.northeast.longitude);
            double north = y(update.bounds.northeast.latitude), south = y(update.bounds.southwest.latitude);
            target = new LatLng(latitude((north + south) / 2), longitude((west + east) / 2));
            int width = view.getWidth() - 2 * update.padding, height = view.getHeight() - 2 * update.padding;
            double span = Math.max((east - west) / width, (south - north) / height);
            if (width > 0 && height > 0 && span > 0) zoom = (float) (Math.log(1 / (256 * span)) / Math.log(2));
        }
        setCamera(new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom))), true);
    }

    private void setCamera(final CameraPosition position, final boolean finished) {
        camera = position;
        final OnCameraChangeListener listener = cameraChangeListener;
        if (listener == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCameraChange(position);
                if (finished) listener.onCameraChangeFinish(position);
            }
        });
    }

    /** Touches on the MapView: drags pan the camera, taps hit a marker or the map. */
    boolean onTouch(MotionEvent event) {
        if (mapTouchListener != null) mapTouchListener.onTouch(event);
        float slop = 8 * view.getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging || Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    dragging = true;
                    setCamera(new CameraPosition(pointAt(downX - event.getX() + view.getWidth() / 2f,
                            downY - event.getY() + view.getHeight() / 2f), camera.zoom), false);
                    downX = event.getX();
                    downY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) setCamera(camera, true);
                else tap(event.getX(), event.getY(), 3 * slop);
                break;
            default:
                break;
        }
        return true;
    }

    private void tap(float px, float py, float radius) {
        double scale = worldSize();
        for (Marker marker : new ArrayList<Marker>(markers)) {
            LatLng p = marker.getPosition();
            if (p == null) continue;
            double mx = (x(p.longitude) - x(camera.target.longitude)) * scale + view.getWidth() / 2.0;
            double my = (y(p.latitude) - y(camera.target.latitude)) * scale + view.getHeight() / 2.0;
            if (Math.hypot(mx - px, my - py) <= radius) {
                if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
                return;
            }
        }
        if (mapClickListener != null) mapClickListener.onMapClick(pointAt(px, py));
    }

    private LatLng pointAt(float px, float py) {
        double scale = worldSize();
        return new LatLng(latitude(y(camera.target.latitude) + (py - view.getHeight() / 2.0) / scale),
                longitude(x(camera.target.longitude) + (px - view.getWidth() / 2.0) / scale));
    }

    private double worldSize() {
        return 256 * Math.pow(2, camera.zoom);
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(double x) {
        return x * 360 - 180;
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
