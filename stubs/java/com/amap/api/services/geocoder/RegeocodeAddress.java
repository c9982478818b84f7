/*
 * Stand-in for AMap's search SDK (com.amap.api.services), whose geocoding and place servers are out of
 * reach here: the description of a point.
 */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    private final String formatAddress;

    RegeocodeAddress(String formatAddress) {
        this.formatAddress = formatAddress;
    }

    public String getFormatAddress() {
        return formatAddress;
    }
}
