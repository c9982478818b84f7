/*
 * Stand-in for AMap's MapView (com.amap.api.maps), a map renderer that can't run here: a plain View that
 * draws nothing and holds the AMap. It keeps the camera across onSaveInstanceState/onCreate, reports the
 * map loaded after onCreate, and hands its touches to the map.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class MapView extends View {
    private static final String CAMERA = "com.amap.api.maps.MapView.camera";

    private final AMap map = new AMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedState) {
        double[] saved = savedState == null ? null : savedState.getDoubleArray(CAMERA);
        if (saved != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(saved[0], saved[1]), (float) saved[2]));
        map.handler.post(new Runnable() {
            @Override
            public void run() {
                if (map.mapLoadedListener != null) map.mapLoadedListener.onMapLoaded();
            }
        });
    }

    /**
     * These are empty here; the real MapView resumes and pauses its map rendering in them.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.handler.removeCallbacksAndMessages(null);
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDoubleArray(CAMERA, new double[] {camera.target.latitude, camera.target.longitude, camera.zoom});
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map.onTouch(event);
    }
}
