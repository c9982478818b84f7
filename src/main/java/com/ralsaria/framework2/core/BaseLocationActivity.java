/*
 * Keeps a running location client for the screen and hands each successful fix to the subclass
 * through loadLocation. The client starts in initView, is stopped and destroyed in every onPause,
 * and a fresh one is built in the following onResume.
 */
package com.ralsaria.framework2.core;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public abstract class BaseLocationActivity extends BaseRequestActivity implements AMapLocationListener {

    protected AMapLocationClient  locationClient = null;
    /**
     * The most recent fix with error code zero; null until the first such fix arrives.
     */
    protected AMapLocation        lastLocation = null;
    /**
     * Set in onPause so the next onResume starts a new client; the first onResume skips this,
     * because initView has already started one.
     */
    private   boolean             paused = false;

    public BaseLocationActivity(int layoutId) {
        super(layoutId);
    }

    private void startLocation() {
        locationClient = new AMapLocationClient(getApplicationContext());
        locationClient.setLocationListener(BaseLocationActivity.this);
        // Requests continuous high-accuracy fixes every 2000 ms with address data, and turns mock
        // locations off.
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setNeedAddress(true);
        option.setOnceLocation(false);
        option.setWifiActiveScan(true);
        option.setMockEnable(false);
        option.setInterval(2000);
        locationClient.setLocationOption(option);
        locationClient.startLocation();
    }

    @Override
    public void initView() {
        startLocation();
    }

    public abstract void loadLocation();

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Null fixes and fixes with a non-zero error code are dropped, and lastLocation is updated
        // before loadLocation so the subclass reads the new fix.
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            lastLocation = aMapLocation;
            loadLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The client destroyed in onPause is built and started again.
        if (paused) {
            paused = false;
            startLocation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The client is destroyed here and a new one is started in onResume.
        locationClient.stopLocation();
        locationClient.onDestroy();
        paused = true;
    }

}
