/*
 * Stand-in for AMap's location fix (com.amap.api.location): AMap's location SDK is a device and a server
 * that can't run here. A fix is a plain android.location.Location with AMap's error code and address.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private int errorCode;
    private String address;

    public AMapLocation(String provider) {
        super(provider);
    }

    /**
     * Always 0, meaning success in AMap.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
