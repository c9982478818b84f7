/*
 * Lets the user pick a place on the map and return it to the caller. The first location fix closes
 * the spinner, makes a "[位置]" item at the device position and centres the map there. Each camera
 * move that finishes while followCamera is true starts two async searches around the new centre:
 * nearby places and a reverse geocode. Each search callback sets its ready flag and calls
 * setupLocation, which shows the list only once both have arrived. Tapping a row clears
 * followCamera, so the camera jump to that place does not search again; touching the map sets it
 * back. The send menu item returns selectedItem as JSON and as a "longitude,latitude" string.
 */
package com.meltetra.project.oem.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.ralsaria.framework2.core.BaseAMapActivity;
import com.ralsaria.framework2.ui.adapter.BaseListAdapter;
import com.ralsaria.framework2.ui.adapter.BinderListAdapter;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.adapter.LocationItemBinder;
import com.meltetra.project.oem.model.LocationModel;

/**
 * 地址分享
 */
public class LocationShareActivity extends BaseAMapActivity implements
		GeocodeSearch.OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener {
	/**
	 * The place the send action returns. The first fix sets it, and so do each reverse geocode and
	 * each row tap. It stays null until one of them runs.
	 */
	private PoiItem selectedItem = null;
	/**
	 * Each of these two flags is set by its own search callback and cleared together by
	 * setupLocation.
	 */
	private boolean poiResultReady;
	private boolean geocodeReady;
	/**
	 * While false, camera moves neither hide the list nor start searches.
	 */
	private boolean followCamera = true;
	private ListView poiListView;
	private ImageView myLocationButton;
	private GeocodeSearch geocodeSearch;
	private PoiSearch poiSearch;
	private LatLng currentCenter;
	private LatLng lastCameraTarget;
	private TextView refreshHint;
	/**
	 * Row of the current selection, used to ignore taps on it. It goes back to 0 with each new
	 * place result.
	 */
	private int selectedIndex = 0;
	private LocationItemBinder poiBinder;
	private BaseListAdapter<PoiItem> poiAdapter;
	private ProgressDialog locatingDialog;
	/**
	 * Pipe-separated type filter given to the place query in initData.
	 */
	private String poiCategories = "商务住宅|公司企业|地名地址信息|政府机构及社会团体";

	public LocationShareActivity() {
		super(R.layout.activity_location_share);
	}

	/**
	 * Marks the row in the binder, then posts an adapter change so the list redraws with the new
	 * highlight.
	 */
	private void selectItem(int index) {
		poiBinder.setSelection(index);
		poiAdapter.postChange();
	}

	/**
	 * Runs at the end of initData, since poiSearch must exist before its listener is set here.
	 */
	private void startLocation() {
		aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
			@Override
			public void onTouch(MotionEvent event) {
				// Any touch turns following back on, so dragging after a row pick searches the new
				// area again.
				followCamera = true;
			}
		});

		aMap.setOnCameraChangeListener(new CameraChangeListener());
		myLocationButton.setOnClickListener(new RecenterClickListener());
		poiListView.setOnItemClickListener(new PoiItemClickListener());
		poiSearch.setOnPoiSearchListener(this);
	}

	/**
	 * Once both searches have returned, the current selectedItem (the geocoded "[位置]" entry when
	 * the reverse geocode found one) goes in front as row 0, so the list opens with the exact map
	 * centre selected, whichever search returned first.
	 */
	private void setupLocation() {
		if (poiResultReady && geocodeReady) {
			if (selectedItem != null) {
				poiAdapter.add(0, selectedItem);
			}
			selectItem(0);
			refreshHint.setVisibility(View.GONE);
			poiListView.setVisibility(View.VISIBLE);
			// Clearing both flags means the next refresh again waits for both callbacks before
			// showing the list.
			poiResultReady = false;
			geocodeReady = false;
		}
	}

	/**
	 * 相机移动处理
	 */
	private class CameraChangeListener implements AMap.OnCameraChangeListener {

		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			// Hides the list while the map moves, so rows from the previous centre are not shown
			// for the new one.
			if (followCamera) {
				refreshHint.setVisibility(View.VISIBLE);
				poiListView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onCameraChangeFinish(CameraPosition cameraPosition) {
			if (followCamera) {
				lastCameraTarget = cameraPosition.target;
				currentCenter = cameraPosition.target;
				// 发起查询
				PoiSearch.SearchBound poiBound = new PoiSearch.SearchBound(
						new LatLonPoint(currentCenter.latitude,
								currentCenter.longitude), 1000);
				// Searches a 1000 metre radius around the centre, asking for the first page of 10
				// set up in initData.
				poiSearch.setBound(poiBound);
				poiSearch.searchPOIAsyn();
				LatLonPoint latlonPoint = new LatLonPoint(
						currentCenter.latitude, currentCenter.longitude);
				// Reverse-geocodes within 200 metres. Its result becomes the "[位置]" row that
				// setupLocation puts at index 0.
				RegeocodeQuery regeocodeQuery = new RegeocodeQuery(
						latlonPoint, 200, GeocodeSearch.AMAP);
				// The reverse geocode uses the same centre, so its result matches the place rows.
				geocodeSearch.getFromLocationAsyn(regeocodeQuery);
			}
		}
	}

	/**
	 * 地图重新定位
	 */
	private class RecenterClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Moves the map back to the device location, unless the camera stands there already.
			// lastLocation is set, since the first-fix spinner covers the screen until then.
			LatLng myPosition = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			LatLng target = aMap.getCameraPosition().target;
			// Exact comparison of coordinates. If the camera already sits on the fix, nothing
			// moves and no new search starts.
			if (target.latitude != myPosition.latitude || target.longitude != myPosition.longitude) {
				followCamera = true;
				aMap.moveCamera(CameraUpdateFactory.changeLatLng(myPosition));
			}
		}
	}

	/**
	 * 列表项点击事件
	 */
	private class PoiItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// A second tap on the selected row does nothing.
			if (selectedIndex == position) {
				return;
			}
			selectItem(position);
			selectedIndex = position;
			// Cleared before moveCamera, so the camera change this causes does not replace the
			// list being browsed.
			followCamera = false;
			PoiItem selectedItem = poiAdapter
					.getItem(position);
			LatLonPoint point = selectedItem.getLatLonPoint();
			CameraUpdate markerPosition = CameraUpdateFactory
					.newLatLngZoom(new LatLng(point.getLatitude(),
							point.getLongitude()),
							17.0F);
			aMap.moveCamera(markerPosition);
			// Sets the outer field, so the send action returns the tapped place.
			LocationShareActivity.this.selectedItem = selectedItem;
		}
	}

	@Override
	public int getTitleName() {
		return R.string.location_info;
	}

	@Override
	public void request() {

	}

	@Override
	public void onSuccess(String response) {

	}

	@Override
	public void loadLocation() {
		super.loadLocation();
		// Closes the "正在刷新" spinner opened in initData.
		if (locatingDialog != null) {
			locatingDialog.dismiss();
		}

		// Only the first fix, while nothing is selected, centres the map. Later fixes leave the
		// camera and the selection alone. Because followCamera starts true, this camera move leads
		// to the first pair of searches.
		if (selectedItem == null) {
			aMap.clear();
			LatLng currentPosition = new LatLng(lastLocation.getLatitude(),
					lastLocation.getLongitude());
			LatLonPoint myLocation = new LatLonPoint(
					lastLocation.getLatitude(), lastLocation.getLongitude());
			// Id "0" and the placeholder title "[位置]" mark this item as the device position. The
			// fix's address is its snippet.
			selectedItem = new PoiItem("0",
					myLocation, "[位置]", lastLocation.getAddress());
			CameraUpdate markerPosition = CameraUpdateFactory.newLatLngZoom(
					currentPosition, 17.0F);
			aMap.moveCamera(markerPosition);
		}
	}

	@Override
	public void initView() {
		super.initView();
		myLocationButton = (ImageView) findViewById(R.id.amap_local_myself);
		poiListView = (ListView) findViewById(R.id.amap_listview);
		refreshHint = (TextView) findViewById(R.id.amap_refresh);
	}

	@Override
	public void initData() {
		poiBinder = new LocationItemBinder();
		poiAdapter = new BinderListAdapter<PoiItem>(
				this.getLayoutInflater(), poiBinder);
		poiListView.setAdapter(poiAdapter);
		
		// Empty keyword and empty city, so only the type filter limits results.
		PoiSearch.Query poiQ = new PoiSearch.Query(
				"", poiCategories, "");
		poiQ.setPageSize(10);
		poiQ.setPageNum(1);
		poiSearch = new PoiSearch(this, poiQ);

		// 构造地理编码解析对象
		geocodeSearch = new GeocodeSearch(this);

		geocodeSearch.setOnGeocodeSearchListener(this);

		locatingDialog = new ProgressDialog(this);
		// A touch outside the dialog does not close it; only a cancel, such as the back key, does.
		locatingDialog.setCanceledOnTouchOutside(false);
		locatingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		locatingDialog.setMessage("正在刷新");

		locatingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (locatingDialog.isShowing()) {
					locatingDialog.dismiss();
				}
				// Cancelling before a fix closes the whole screen, since nothing can be picked
				// without a location.
				finish();
			}
		});
		locatingDialog.show();

		startLocation();
	}

	/**
	 * 启动LocationShareActivity
	 * 
	 * @param activity
	 * @param requetCode
	 */
	public static void startLocationShareActivity(Activity activity,
			int requetCode) {
		// The chosen place returns to the caller's onActivityResult under this request code.
		activity.startActivityForResult(new Intent(activity,
				LocationShareActivity.class), requetCode);
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int code) {
		if (result != null) {
			// 解析result获取地址描述信息
			String formAddress = result.getRegeocodeAddress()
					.getFormatAddress();
			// Uses currentCenter, the centre that started this search, not the camera's present
			// target.
			LatLonPoint myLocation = new LatLonPoint(
					currentCenter.latitude, currentCenter.longitude);
			selectedItem = new PoiItem("0",
					myLocation, "[位置]", formAddress);
		}
		// A failed reverse geocode (null result) still lets the place list show.
		geocodeReady = true;
		setupLocation();

	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int code) {
	}

	@Override
	public void onMapClick(LatLng latlng) {
	}

	@Override
	public void onMapLoaded() {
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.drawable.btn_send_location_selector, 0, "发送")
				.setIcon(R.drawable.btn_send_location_selector)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isNext = false;
		// Matched by the title text. With no condensed title set, getTitleCondensed falls back to
		// the title "发送".
		if ("发送".equals(item.getTitleCondensed())) {
			// 管理发送者的地址
			if (selectedItem != null) {
				String title = selectedItem.getTitle();
				if (title.equals("[位置]")) {
					// The placeholder title gets a readable name for the receiver.
					title = "位置分享";
				}
				LocationModel locationModel = new LocationModel();
				locationModel.setLatitude(selectedItem.getLatLonPoint()
						.getLatitude());
				locationModel.setLongitude(selectedItem.getLatLonPoint()
						.getLongitude());
				locationModel.setAddress(selectedItem.getSnippet());
				locationModel.setName(title);
				// The launching intent is reused as the result data.
				Intent data = getIntent();
				data.putExtra("json_key",
						JSON.toJSONString(locationModel));
				// Longitude comes first. For example, longitude 120.1 and latitude 30.2 give
				// "120.1,30.2".
				data.putExtra("location_key", locationModel.getLongitude() + ","
						+ locationModel.getLatitude());
				setResult(Activity.RESULT_OK, data);
				// The result is already set, so closing the screen delivers it.
				onBackPressed();
			}
			// The item counts as handled even with nothing selected; in that case nothing is
			// returned.
			isNext = true;
		}
		return (isNext) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPoiSearched(PoiResult result, int code) {
		// Replaces the rows with the new results (none when the search failed with a null result);
		// setupLocation puts selectedItem in front. selectedIndex goes back to 0 to match.
		poiAdapter.update(result != null ? result.getPois() : null);
		selectedIndex = 0;
		poiResultReady = true;
		setupLocation();
	}
}
