/*
 * Stand-in for AMap's map SDK (com.amap.api.maps), a map renderer that can't run here: an icon for the map, kept as the resource or hue it was
 * made from (nothing is drawn).
 */
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
