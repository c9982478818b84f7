/*
 * Stand-in for AMap's map SDK (com.amap.api.maps), a map renderer that can't run here: makes the icons the map would draw.
 */
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * The resource and hue are ignored here; AMap builds the icon's bitmap from them.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}
