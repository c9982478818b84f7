/*
 * Stand-in for AMap's map SDK (com.amap.api.maps), a map renderer that can't run here: a marker the map keeps (nothing is drawn).
 */
package com.amap.api.maps.model;

public final class Marker {
    private LatLng position;

    /**
     * The options are ignored, so the position stays null until setPosition; AMap's marker starts
     * at the options' position.
     */
    public Marker(MarkerOptions options) {
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
