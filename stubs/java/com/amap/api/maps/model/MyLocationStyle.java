/*
 * Stand-in for AMap's map SDK (com.amap.api.maps), a map renderer that can't run here: how the user's own position would be drawn (nothing is drawn).
 */
package com.amap.api.maps.model;

public final class MyLocationStyle {
    /**
     * Every setting is dropped here, unlike AMap's, which keeps it.
     */
    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        return this;
    }
}
