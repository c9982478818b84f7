/*
 * Stand-in for AMap's map SDK (com.amap.api.maps), a map renderer that can't run here: an icon for the map (nothing is drawn).
 */
package com.amap.api.maps.model;

/**
 * This holds no image, unlike AMap's, which wraps the icon's bitmap.
 */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
