/*
 * Stand-in for AMap's map SDK (com.amap.api.maps), a map renderer that can't run here: the map's controls, kept only.
 */
package com.amap.api.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
