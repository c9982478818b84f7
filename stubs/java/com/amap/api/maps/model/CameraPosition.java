/*
 * Stand-in for AMap's map SDK (com.amap.api.maps), a map renderer that can't run here: where the camera looks and how near.
 */
package com.amap.api.maps.model;

/**
 * This holds only target and zoom; AMap's also holds tilt and bearing.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
