/*
 * Stand-in for AMap's map SDK (com.amap.api.maps), a map renderer that can't run here: the map's controls (nothing is drawn).
 */
package com.amap.api.maps;

public final class UiSettings {
    UiSettings() {
    }

    /**
     * This is ignored here; AMap shows or hides its location button.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
