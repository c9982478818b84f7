/*
 * Shows a map with the user's position and one target marker, the target coming either from
 * latitude and longitude extras or from an address that is geocoded. The activity is its own
 * location source: the map hands it a listener through activate, and each fix reaching
 * loadLocation is forwarded to that listener to move the location dot. The first fix also resolves
 * the target, moves the marker there and fits the camera around both target and user. The
 * activity's own lifecycle methods forward their calls to the MapView.
 */
package com.ralsaria.framework2.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.ralsaria.framework2.R;

public class AMapGeocodeActivity extends BaseLocationActivity implements LocationSource {

    private MapView              mapView;
    private OnLocationChangedListener locationListener;
    /**
     * Passed to mapView.onCreate in initView; onCreate stores it before super.onCreate, so it is
     * already set if initView runs during that call.
     */
    private Bundle          savedState;
    private Marker          marker;
    private AMap            aMap;
    private LatLng          targetLatLng = null;
    /**
     * Cleared on the first fix, so the target is looked up only once per activity instance.
     */
    private boolean firstLoad = true;

    public AMapGeocodeActivity() {
        super(R.layout.share_amap_mapview);
    }

    /**
     * Type 3 reads params[0] and params[1] as Double latitude and longitude; type 1 reads
     * params[0] as the address and params[1] as the city; type 2 reads only the address. Any other
     * type sends only the "type" extra, and a wrong element type or a too-short array throws while
     * casting or indexing.
     */
    public static void startAMapGeocodeActivity(Context context, int type, Object... params) {
        Intent intent = new Intent(context, AMapGeocodeActivity.class);
        switch (type) {
            case 3:
                intent.putExtra("lat", (Double)params[0]);
                intent.putExtra("lon", (Double)params[1]);
                break;
            case 1:
                intent.putExtra("city", (String)params[1]);
            // Case 1 falls through to here, so it stores the address as well as the city.
            case 2:
                intent.putExtra("address", (String)params[0]);
                break;
            default:
                break;
        }
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    private LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /**
     * Needs both targetLatLng and lastLocation to be non-null; the camera fits the smallest box
     * holding both points, with 150 pixels of padding.
     */
    private void frameTargetAndUser() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(targetLatLng).include(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
    }

    private void setupLocationStyle() {
        // 自定义系统定位蓝点
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_yourself_lication));
        myLocationStyle.strokeColor(Color.BLACK);
        myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
        myLocationStyle.strokeWidth(0.1f);
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(true);
        aMap.setMyLocationType(1);
    }

    /**
     * The map supplies the listener that loadLocation pushes fixes into; until this runs, fixes do
     * not move the location dot.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        locationListener = onLocationChangedListener;
    }

    /**
     * Also called from onPause; besides dropping the listener, it stops and destroys the location
     * client, which BaseLocationActivity.onResume builds anew.
     */
    @Override
    public void deactivate() {
        locationListener = null;
        locationClient.stopLocation();
        locationClient.onDestroy();
    }

    @Override
    public int getTitleName() {
        return R.string.address_location;
    }

    @Override
    public void initView() {
        mapView = (MapView)findViewById(R.id.mv_amap);
        mapView.onCreate(savedState);
        // The map and marker are created only once; the marker is placed only when a target is
        // known.
        if (aMap == null) {
            aMap = mapView.getMap();
            marker = aMap.addMarker(new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.defaultMarker(240.0f)));
        }
        setupLocationStyle();
        // super.initView starts the location client, so the map and marker already exist when the
        // first fix reaches loadLocation.
        super.initView();
    }

    @Override
    public void loadLocation() {
        if (locationListener != null) {
            locationListener.onLocationChanged(lastLocation);
        }
        // The target is placed only on the first fix, because frameTargetAndUser needs lastLocation.
        if (firstLoad) {
            firstLoad = false;
            Bundle extras = getIntent().getExtras();
            // For type 3, missing lat or lon extras read as 0.0, because getDouble defaults to
            // zero.
            if (extras.getInt("type") == 3) {
                Double lat = extras.getDouble("lat");
                Double lon = extras.getDouble("lon");
                targetLatLng = new LatLng(lat, lon);
                marker.setPosition(targetLatLng);
                frameTargetAndUser();
            } else {
                String address = extras.getString("address");
                if (address != null) {
                    String city = extras.getString("city");
                    // When no city is given, the text before the first "市" in the address becomes
                    // the city; for an address "AB市CD" the city is "AB".
                    if (TextUtils.isEmpty(city) && address.contains("市")) {
                        city = address.substring(0, address.indexOf("市"));
                    }
                    // The search runs asynchronously and reports to GeocodeListener; if there is
                    // no address extra, no target is shown.
                    GeocodeSearch geocodeSearch = new GeocodeSearch(this);
                    geocodeSearch.setOnGeocodeSearchListener(new GeocodeListener());
                    geocodeSearch.getFromLocationNameAsyn(new GeocodeQuery(address, city));
                }
            }
        }
    }

    @Override
    public void onSuccess(String result) {

    }

    @Override
    public void request() {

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

    /**
     * lastLocation is already set when a result arrives, because the search is started only from
     * loadLocation after a fix, so frameTargetAndUser can use it.
     */
    private class GeocodeListener implements GeocodeSearch.OnGeocodeSearchListener {
        @Override
        public void onGeocodeSearched(GeocodeResult result, int resultCode) {
            if (resultCode == 0) {
                // Only the first geocoded address is used; a null or empty result shows the
                // no-result message.
                if (result != null
                        && result.getGeocodeAddressList() != null
                        && result.getGeocodeAddressList().size() > 0) {
                    GeocodeAddress address = result.getGeocodeAddressList().get(0);
                    targetLatLng = toLatLng(address.getLatLonPoint());
                    marker.setPosition(targetLatLng);
                    frameTargetAndUser();
                } else {
                    Toast.makeText(AMapGeocodeActivity.this, R.string.no_result, Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == 27) {
                // Code 27 shows the network-error string, 32 shows the key-error string, and every
                // other non-zero code shows the generic error string.
                Toast.makeText(AMapGeocodeActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
            } else if (resultCode == 32) {
                Toast.makeText(AMapGeocodeActivity.this, R.string.error_key, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AMapGeocodeActivity.this, R.string.error_other, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

        }
    }

}
