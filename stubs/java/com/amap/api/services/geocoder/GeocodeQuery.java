/*
 * Stand-in for AMap's search SDK (com.amap.api.services), whose geocoding and place servers are out of
 * reach here: an address to look up.
 */
package com.amap.api.services.geocoder;

public class GeocodeQuery {
    final String locationName;
    final String city;

    public GeocodeQuery(String locationName, String city) {
        this.locationName = locationName;
        this.city = city;
    }
}
