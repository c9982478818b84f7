/*
 * Base for map screens: initView finds the MapView, creates the map once, registers the activity
 * for map-loaded, marker-click and map-click callbacks, sets zoom level 14 and makes the activity
 * the map's location source. Each fix reaching loadLocation goes to the listener the map supplied
 * through activate, and the activity's lifecycle calls are forwarded to the MapView.
 */
package com.ralsaria.framework2.core;

import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.ralsaria.framework2.R;

public abstract class BaseAMapActivity extends BaseLocationActivity
        implements AMap.OnMapClickListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, LocationSource {

    protected MapView                   mapView;
    protected LocationSource.OnLocationChangedListener locationListener;
    /**
     * Stored in onCreate before super.onCreate, so that setupMap, reached through initView, can
     * pass it to mapView.onCreate.
     */
    private   Bundle                    savedState;
    protected AMap                      aMap;

    public BaseAMapActivity(int layoutId) {
        super(layoutId);
    }

    public BaseAMapActivity() {
        this(R.layout.share_amap_mapview);
    }

    private void setupMap() {
        mapView = (MapView) findViewById(R.id.mv_amap);
        mapView.onCreate(savedState);
        // Guarded, so a repeated initView neither re-registers the listeners nor resets the zoom.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setOnMapLoadedListener(this);
            aMap.setOnMarkerClickListener(this);
            aMap.setOnMapClickListener(this);
            aMap.moveCamera(CameraUpdateFactory.zoomTo(14));
            setupLocation();
        }
    }

    private void setupLocation() {
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(1);
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        locationListener = onLocationChangedListener;
    }

    /**
     * Also runs from onPause, stopping and destroying the location client that
     * BaseLocationActivity.onResume rebuilds.
     */
    @Override
    public void deactivate() {
        locationListener = null;
        locationClient.stopLocation();
        locationClient.onDestroy();
    }

    @Override
    public void initView() {
        // The map is set up before super.initView starts location updates, so it exists before the
        // first fix arrives.
        setupMap();
        super.initView();
    }

    /**
     * A subclass that overrides this without calling super stops the location dot from following
     * fixes.
     */
    @Override
    public void loadLocation() {
        if (locationListener != null) {
            locationListener.onLocationChanged(lastLocation);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        savedState = savedInstanceState;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        deactivate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

}
