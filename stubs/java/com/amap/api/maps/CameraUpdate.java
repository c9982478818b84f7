/*
 * Stand-in for AMap's map SDK (com.amap.api.maps), a map renderer that can't run here: a camera move; AMap.moveCamera applies it. A null target
 * or zoom keeps the current one; bounds ask for their centre, as near as the map's size lets all of them show.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
