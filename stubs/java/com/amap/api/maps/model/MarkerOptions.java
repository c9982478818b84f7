/*
 * Stand-in for AMap's map SDK (com.amap.api.maps), a map renderer that can't run here: what a new marker starts with (nothing is drawn).
 */
package com.amap.api.maps.model;

public final class MarkerOptions {
    /**
     * These settings are dropped here; AMap's options keep them for the marker.
     */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
