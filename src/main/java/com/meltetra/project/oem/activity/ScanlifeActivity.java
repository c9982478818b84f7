/*
 * Checks a scanned clock-in code against the device's location and, if the device is close enough,
 * posts a sign-in to the address in the code. The code text arrives as the "url" intent extra. The
 * first location fix from the base location activity starts the check, which reads the code's
 * coordinates from its query string. Too great a distance shows an error on the tip button.
 * Otherwise submitSignIn sends credentials, time, device and position, and SignInResponseListener
 * styles the tip button from the server's result code.
 */
package com.meltetra.project.oem.activity;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.request.StringRequest;
import com.ralsaria.framework2.core.BaseLocationActivity;
import com.ralsaria.framework2.core.BaseRequestActivity;
import com.ralsaria.framework2.utils.HashUtils;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.utils.DistanceUtils;
import com.meltetra.project.oem.utils.UrlQueryParser;
import com.meltetra.project.oem.utils.UserConfig;

import java.util.HashMap;
import java.util.Map;

public class ScanlifeActivity extends BaseLocationActivity {

	private double latitude;
	private double longitude;
	private String url;
	private Button tipButton;
	private String checkType;
	private int actType;
	private String address;
	/**
	 * Guards loadLocation so the check and sign-in run for the first fix only, not for each later
	 * update.
	 */
	private boolean awaitingFirstLocation = true;

	public ScanlifeActivity() {
		super(R.layout.scanlife);
	}

	/**
	 *  开始执行业务代码
	 */
	private void startLocation(){
		// lastLocation must already hold a fix here; loadLocation calls this method only after one
		// arrives.
		latitude = lastLocation.getLatitude();
		longitude = lastLocation.getLongitude();
		address = lastLocation.getAddress() ;
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relative_scanlife);
		relativeLayout.getBackground().setAlpha(200);
		tipButton = (Button) findViewById(R.id.scan_tip);
		tipButton.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		String scannedText = getIntent().getStringExtra("url");
		// The scanned text carries no scheme, so one is added before the query is parsed and
		// before the address is posted to.
		url ="http://"+scannedText;
		Map<String,String> urlMap = UrlQueryParser.getQuery(url);
		// Query key "lnt" is read as the code's latitude and "long" as its longitude. A missing
		// key, or no query at all, counts as an invalid code and closes the screen.
		if (urlMap != null&&urlMap.get("lnt")!=null&&urlMap.get("long")!=null) {
			double codeLatitude=Double.parseDouble(urlMap.get("lnt"));
			double codeLongitude=Double.parseDouble(urlMap.get("long"));
			// GetDistance takes longitude before latitude for each point. A result above 50 is
			// rejected without contacting the server.
			double distance = DistanceUtils.GetDistance(codeLongitude, codeLatitude, longitude, latitude);
			if (distance>50) {
				tipButton.setBackgroundResource(R.drawable.scanlife5);
				tipButton.setText("非法打卡");
				tipButton.setTextColor(getResources().getColor(R.color.white));
				tipButton.setVisibility(View.VISIBLE);
			}else {
				submitSignIn();
			}
		}else {
			Toast.makeText(this, R.string.wrong_twodimensioncode, Toast.LENGTH_SHORT).show();
			onBackPressed();
		}
	}

	@Override
	protected void setupActionBar() {
		getSupportActionBar().hide();
	}

	@Override
	public int getTitleName() {
		return R.string.sign_in;
	}

	@Override
	public void onSuccess(String result) {

	}

	@Override
	public void request() {

	}

	@Override
	public void initView() {
		super.initView();
		Intent intent = getIntent();
		actType=intent.getIntExtra("whereFrom", -1);
		checkType = "mobile";
	}

	@Override
	public void loadLocation() {
		if (awaitingFirstLocation) {
			awaitingFirstLocation = false;
			startLocation() ;
		}
	}

	/**
	 * 签到
	 */
	private void submitSignIn() {
		final String userName = UserConfig.getLoginName();
		String password = UserConfig.getLoginPwd();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		long timeSeconds = System.currentTimeMillis() / 1000;
		// The hash appends the first six digits of the seconds timestamp to the password. For K =
		// 1234567890, the hashed text is the password followed by "123456". The full timestamp is
		// sent as both K and ClockTime.
		String passwordHash = HashUtils.getInstance().hash(password + String.valueOf(timeSeconds).substring(0, 6));
		Map<String, String> map = new HashMap<String, String>();
		map.put("UserName", userName);
		map.put("K", String.valueOf(timeSeconds));
		map.put("V", passwordHash);
		map.put("CheckType", checkType);
		map.put("ClockTime", String.valueOf(timeSeconds));
		map.put("ActType", actType+"");
		// "Lnt" carries the longitude and "Lat" carries the latitude.
		map.put("Lnt", longitude+"");
		map.put("Lat", latitude+"");
		map.put("Mac", "");
		map.put("Ip", "");
		map.put("DeviceId", telephonyManager.getDeviceId());
		// A null or empty address is replaced by a fixed failure text before sending.
		if(address == null || "".equals(address)) {
			address = "获取位置失败";
		}
		map.put("Addr", address);
		String originUrl = url.substring(0,url.indexOf("?"));
		StringRequest request = new StringRequest(Request.Method.POST,
				originUrl,
				new SignInResponseListener(),
				new BaseRequestActivity.VolleyErrorListener());
		request.setParams(map);
		enqueueRequest(request);
	}

	private class SignInResponseListener implements Response.Listener<String> {

		@Override
		public void onResponse(String response) {
			int drawable = 0;
			int color = 0;
			Map<String, String> result = JSON.parseObject(response,
					new TypeReference<Map<String, String>>() {
					});
			
			// Results "1" and "3" use white text and "2" uses color_c14. Any other value leaves
			// drawable and color at 0, while msg is still shown.
			String type = result.get("result");
			String msg = result.get("msg");
			if ("1".equals(type)) {
				drawable = R.drawable.scanlife4;
				color=getResources().getColor(R.color.white);
			}else if ("2".equals(type)) {
				drawable = R.drawable.scanlife6;
				color=getResources().getColor(R.color.color_c14);
			}else if ("3".equals(type)) {
				drawable = R.drawable.scanlife7;
				color=getResources().getColor(R.color.white);
			}
			tipButton.setBackgroundResource(drawable);
			tipButton.setText(msg);
			tipButton.setTextColor(color);
			tipButton.setVisibility(View.VISIBLE);
		}
	}

}
