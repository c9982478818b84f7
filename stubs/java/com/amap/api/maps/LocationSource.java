/*
 * Stand-in for AMap's map SDK (com.amap.api.maps), a map renderer that can't run here: the source of the user's own position; the map activates it
 * when its location layer is turned on and hands it a listener for the fixes.
 */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
