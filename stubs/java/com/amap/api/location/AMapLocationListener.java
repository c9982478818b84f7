/*
 * Stand-in for AMap's location listener (com.amap.api.location): AMap's location SDK can't run here.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
