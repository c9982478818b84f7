/*
 * Registers the device with the push SDK in the background. A single-thread timer fetches an
 * account token, keyed by the device id, and posts a message whose handler calls registerPush. The
 * static registerState coordinates with MessageReceiver, which sets it to REGISTERED or
 * UNREGISTERED from the registration result. While it is PROCESS, no further attempt starts.
 */
package com.meltetra.project.oem.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.android.tpush.XGPushManager;
import com.meltetra.project.oem.utils.DeviceIdUtils;
import com.meltetra.project.oem.utils.remote.XgAccountSoapClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 定时获取账号并注册信鸽推送，注册成功后停止。
 */
public class XGRegisterService extends Service implements Runnable {

	public static final int UNREGISTERED = 0;
	public static final int PROCESS = 1;
	public static final int REGISTERED = 2;
	
	public static int registerState = UNREGISTERED;
	
	private ScheduledExecutorService scheduler = null;
	
	private static class RegisterHandler extends Handler{
		
		private XGRegisterService service;
		
		public RegisterHandler(XGRegisterService service){
			this.service=service;
		}
		
		@Override
		public void handleMessage(Message msg) {
			service.registerDevice();
		}
		
	}
	
	/**
	 * The handler is created while the service is constructed, so registerPush runs on the thread
	 * that created the service, not on the timer thread.
	 */
	private Handler handler = new RegisterHandler(this);
	
	private String token = null;
	
	private void registerDevice(){
		XGPushManager.registerPush(getApplicationContext(), token);
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// The first tick comes after 10 seconds, then one every 60 seconds until onDestroy shuts
		// the executor down.
		scheduler.scheduleAtFixedRate(this, 10, 60, TimeUnit.SECONDS);
		
	}

	@Override
	public void onDestroy() {
		scheduler.shutdown();
		super.onDestroy();
	}

	@Override
	public void run() {
		if(registerState==REGISTERED)
			stopSelf();
		
		// The token is fetched only while it is still empty, so a failed fetch is retried on the
		// next tick and a fetched one is reused.
		if (TextUtils.isEmpty(token)) {
			token = new XgAccountSoapClient(DeviceIdUtils.getDeviceId(this))
					.Fetch();
		}

		if (!TextUtils.isEmpty(token) && registerState == UNREGISTERED) {
			registerState=PROCESS;
			handler.sendEmptyMessage(0);
		}

	}

}
