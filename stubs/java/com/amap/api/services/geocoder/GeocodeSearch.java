/*
 * Stand-in for AMap's geocoding (com.amap.api.services.geocoder), whose servers are out of reach here: it
 * knows no places and fetches nothing, and answers each query from what the query holds, on the main thread
 * with code 0. A point is described by its coordinates, "latitude,longitude" with six decimals; an address
 * is found where it is such a pair (as the points described here are), and otherwise finds nothing.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    private static final Pattern PAIR = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationNameAsyn(GeocodeQuery query) {
        final List<GeocodeAddress> found = new ArrayList<GeocodeAddress>();
        Matcher m = PAIR.matcher(query.locationName == null ? "" : query.locationName);
        if (m.matches()) {
            double latitude = Double.parseDouble(m.group(1)), longitude = Double.parseDouble(m.group(2));
            if (Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180) found.add(new GeocodeAddress(new LatLonPoint(latitude, longitude)));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGeocodeSearched(new GeocodeResult(found), 0);
            }
        });
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        // The radius and coordinate type are ignored; the answer is the point's own coordinates,
        // where AMap's servers give an address near it.
        final String text = String.format(Locale.US, "%.6f,%.6f", query.point.getLatitude(), query.point.getLongitude());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(text)), 0);
            }
        });
    }
}
