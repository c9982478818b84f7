/*
 * Stand-in for AMap's location client (com.amap.api.location): a location device and AMap's location
 * server, neither of which exists here, so nothing is measured or fetched.
 *
 * The device's position is a setting given from outside: the phone program or a test calls
 * AMapLocationClient.setDeviceLocation(latitude, longitude, address); a null address reads as the point's
 * coordinates, "latitude,longitude" with six decimals, as the geocoding stand-in describes points. A
 * started client reports that position to its listener on the main thread, once when it starts and again
 * each time the setting changes (a client whose option asks for one fix stops after its first report).
 * Until a position is set, started clients report nothing.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
    private static final List<AMapLocationClient> started = new ArrayList<AMapLocationClient>();
    private static double latitude;
    private static double longitude;
    private static String address;
    private static boolean located;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    public AMapLocationClient(Context context) {
    }

    /** Sets the device's position and reports it to every started client. */
    public static synchronized void setDeviceLocation(double lat, double lon, String addr) {
        latitude = lat;
        longitude = lon;
        address = addr;
        located = true;
        for (AMapLocationClient client : new ArrayList<AMapLocationClient>(started)) client.report();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    /**
     * Reports come only on start and on each new position, not every interval as from AMap's
     * client.
     */
    public void startLocation() {
        synchronized (AMapLocationClient.class) {
            if (started.contains(this)) return;
            started.add(this);
            if (located) report();
        }
    }

    public void stopLocation() {
        synchronized (AMapLocationClient.class) {
            started.remove(this);
        }
        handler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void report() {
        final AMapLocation location = new AMapLocation("lbs");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        if (option.needAddress) location.setAddress(address != null ? address : String.format(Locale.US, "%.6f,%.6f", latitude, longitude));
        if (option.onceLocation) started.remove(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onLocationChanged(location);
            }
        });
    }
}
