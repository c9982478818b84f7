/*
 * Keeps attendance reminders running as a background service. On creation it reads the stored
 * login and posts a signed request for the reminder plan. ConfigResponseListener stores the
 * reply's rate, workdays and time windows in AttendanceConfig, then doTask turns them into cron4j
 * schedulers: one for clock-in under key "1" and one for clock-out under key "2". Each cron firing
 * posts a signed status check, and a matching reply raises a notification that opens
 * ClockingInActivity. A one-permit semaphore keeps at most one status check outstanding, and
 * onDestroy stops the schedulers and cancels this service's queued requests.
 */
package com.meltetra.project.oem.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.apkfuns.logutils.LogUtils;
import com.ralsaria.framework2.net.volley.VolleyHelper;
import com.ralsaria.framework2.utils.HashUtils;
import com.meltetra.project.oem.activity.clockingin.ClockingInActivity;
import com.meltetra.project.oem.model.CwaModel;
import com.meltetra.project.oem.utils.AttendanceConfig;
import com.meltetra.project.oem.utils.NotificationUtils;
import com.meltetra.project.oem.utils.ServerUrlBuilder;
import com.meltetra.project.oem.utils.UserConfig;

import it.sauronsoftware.cron4j.Scheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * 考勤提醒服务：同步考勤计划并按计划定时查询打卡状态。
 */
public class CwaNotifiyService extends Service {

	/**
	 * Filled in onCreate from UserConfig. Every request sends the name as UserName and hashes the
	 * password into the V signature.
	 */
	private String userName;
	private String loginPwd;
	private String checkingUrl;

	/** 保存定时任务 */
	private Map<String, Scheduler> taskMap = new ConcurrentHashMap<String, Scheduler>();
	
	/**
	 * Set in onCreate and returned by getInstance; it is null until the service is first created.
	 */
	private static CwaNotifiyService instance; 

	/**
	 * One permit: CronTask takes it before posting, and only the response or error listener gives
	 * it back. A firing that comes while a check is still pending waits on its scheduler thread.
	 */
	private Semaphore requestPermit = new Semaphore(1);

	/**
	 * Builds a cron4j pattern of the form "minutes/rate hours * * weekdays". For example, start
	 * "08:00", end "08:30", rate "5" and weekdays "1,2,3" give "00-30/5 08 * * 1,2,3".
	 */
	private String buildCronPattern(String[] startTime, String[] endTime) {
		AttendanceConfig config = AttendanceConfig.getInstance();
		
		// 拼接小时段
		String hours;
		if (startTime[0].equals(endTime[0])) {
			hours = startTime[0];
		}
		else {
			hours = startTime[0] + "-" + endTime[0];
		}

		// 拼接分钟段
		String minutes = new StringBuilder(startTime[1]).append("-")
				.append(endTime[1]).toString();

		// 获取星期
		String workTime = config.getWorkTimeStr();
		// An empty workday list leaves the day-of-week field as "*", so the window fires on every
		// day.
		String weekdays = TextUtils.isEmpty(workTime) ? "*" : workTime;

		// 获取间隔时间
		String rate = config.getRate();

		// 拼接pattern
		return String.format("%s/%s %s * * %s", minutes, rate, hours,
				weekdays);
	}

	private void stopAllTasks(){
		// ConcurrentHashMap allows entries to be removed while its entry set is being iterated.
		for (Map.Entry<String, Scheduler> entry : taskMap.entrySet()) {
			Scheduler scheduler=entry.getValue();
			scheduler.stop();
			taskMap.remove(entry.getKey());
		}
	}
	
	private void stopTask(String actType){
		Scheduler task = taskMap.get(actType);
		if(task!=null){
			task.stop();
			taskMap.remove(actType);
		}
		
	}
	
	private void scheduleTask(String actType, String pattern){
		// Rescheduling first stops the old scheduler of the same type, so a new plan does not
		// leave the previous pattern running alongside it.
		stopTask(actType);
		Scheduler scheduler = new Scheduler();
		scheduler.schedule(pattern, new CronTask(actType));
		taskMap.put(actType,scheduler);
		scheduler.start();
	}
	
	/**
	 * 启动定时任务
	 */
	public void doTask() {
		String clockInPattern = "";
		String clockOutPattern = "";
		AttendanceConfig caConfig = AttendanceConfig.getInstance();

		// The array is keyed 1..n by ConfigResponseListener, so index i reads key i + 1; this
		// relies on the keys being exactly that run.
		SparseArray<CwaModel> times = caConfig.getDateCollection();
		for (int i = 0; i < times.size(); i++) {
			CwaModel cm = times.get(i + 1);
			if (cm.WorkonIsPost.intValue() == 1) {
				// cron4j accepts several patterns joined by "|" in one schedule. Each day entry
				// with posting enabled adds its window, so two entries give a value like
				// "pattern1|pattern2".
				if (clockInPattern.length() > 0)
					clockInPattern += "|";
				clockInPattern += buildCronPattern(cm.WorkonBeginTime.split(":"),
						cm.WorkonEndTime.split(":"));
			}
			if (cm.WorkoffIsPost.intValue() == 1) {
				if (clockOutPattern.length() > 0)
					clockOutPattern += "|";
				clockOutPattern += buildCronPattern(cm.WorkoffBeginTime.split(":"),
						cm.WorkoffEndTime.split(":"));
			}
		}

		// A type with no enabled window has its scheduler stopped, so it does not keep running on
		// an old plan.
		if(clockInPattern.length()>0)
			scheduleTask("1", clockInPattern);
		else 
			stopTask("1");
		if(clockOutPattern.length()>0)
			scheduleTask("2", clockOutPattern);
		else 
			stopTask("2");
	}

	private class CronTask implements Runnable {
		private String actType;

		private CronTask(String actType) {
			this.actType = actType;
		}

		@Override
		public void run() {
			try {
				requestPermit.acquire();
				// K is the epoch time in seconds. The signature hashes the password with K's first
				// six digits, and for a ten-digit value those digits change once every 10,000
				// seconds.
				String k = String.valueOf(System.currentTimeMillis() / 1000);
				String pwd = HashUtils.getInstance().hash(
						loginPwd + k.substring(0, 6));

				Map<String, String> map = new HashMap<String, String>();
				map.put("UserName", userName);
				map.put("K", k);
				map.put("V", pwd);
				map.put("ActType", actType);
				map.put("CurrentTime", k);

				StringRequest request = new StringRequest(
						Request.Method.POST, checkingUrl,
						new ClockResponseListener(), new RequestErrorListener());
				request.setParams(map);
				// Tagging the request with the service lets onDestroy cancel it through
				// cancelAll(this).
				request.setTag(CwaNotifiyService.this);
				VolleyHelper.getRequestQueue().add(request);
			} catch (InterruptedException e) {
				LogUtils.e(e);
			}
		}

	}

	private class ClockResponseListener implements Response.Listener<String> {

		@Override
		public void onResponse(String json) {
			int notifyId=-1;
			
			// A reply that is not JSON, or lacks a field, posts nothing and still returns the
			// permit below.
			JSONObject map = null;
			try {
				map = JSON.parseObject(json);
			} catch (JSONException e) {
				LogUtils.e(e);
			}
			Integer result = map == null ? null : map.getInteger("result");
			Integer status = map == null ? null : map.getInteger("status");

			// Only result 1 together with status 0 raises a notification. The reply's actType, not
			// the request's, picks the title and the id.
			if (Integer.valueOf(1).equals(result) && Integer.valueOf(0).equals(status)) {
				
				String title="考勤";
				String actType = map.getString("actType");
				if ("1".equals(actType)) {
					title="上班"+title;
					// The separate ids 50000 and 60000 keep a clock-in notification and a
					// clock-out notification from replacing each other.
					notifyId=50000;
				}else if ("2".equals(actType)) {
					title="下班"+title;
					notifyId=60000;
				}

				if(notifyId!=-1){
					// 发送通知
					Intent intent=new Intent(CwaNotifiyService.this, ClockingInActivity.class);
					NotificationUtils.notify(CwaNotifiyService.this, notifyId, 
					"考勤提醒", title, title, intent);
				}

			}
			requestPermit.release();
		}

	}
	
	private class RequestErrorListener implements Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Failed requests return the permit too, so the next cron firing can post.
			requestPermit.release();
		}
		
	}

	private class ConfigResponseListener implements Response.Listener<String> {

		@Override
		public void onResponse(String json) {

			Map<String, String> map = JSON.parseObject(json,
					new TypeReference<Map<String, String>>() {
					});

			// Result and data arrive as strings. Data is itself a JSON string holding RateTime,
			// WorkTime (a list of integer weekdays) and ListTime (the day entries).
			if ("1".equals(map.get("result"))) {
				Map<String, String> data = JSON.parseObject(map.get("data"),
						new TypeReference<Map<String, String>>() {
						});

				AttendanceConfig config = AttendanceConfig.getInstance();

				config.setRate(data.get("RateTime"));
				config.setWorkTime(JSON.parseArray(data.get("WorkTime"),
						Integer.class));

				List<CwaModel> dCollection = JSON.parseArray(data
						.get("ListTime"), CwaModel.class);

				SparseArray<CwaModel> array = new SparseArray<CwaModel>();

				// Keys start at 1 to match the i + 1 lookup in doTask.
				int i = 1;
				for (CwaModel cwaModel : dCollection) {
					array.put(i, cwaModel);
					i++;
				}
				config.setDateCollection(array);

				// Scheduling waits for this reply, so no reminders run until the plan arrives.
				doTask();

			}

		}

	}

	/**
	 * 同步考勤计划
	 */
	private void fetchRemindConfig() {

		String apiUrl=ServerUrlBuilder.getURLBy14132();
		apiUrl+="/index.php/plugins/interface/attendance/getremind";
		String k = String.valueOf(System.currentTimeMillis() / 1000);
		String pwd = HashUtils.getInstance().hash(
				loginPwd + k.substring(0, 6));

		Map<String, String> map = new HashMap<String, String>();
		map.put("UserName", userName);
		map.put("K", k);
		map.put("V", pwd);

		StringRequest request = new StringRequest(Request.Method.POST,
				apiUrl, new ConfigResponseListener(), null);
		request.setParams(map);
		request.setTag(this);

		VolleyHelper.getRequestQueue().add(request);

	}
	public static CwaNotifiyService getInstance(){
		return instance;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance=this;
		userName = UserConfig.getLoginName();
		loginPwd = UserConfig.getLoginPwd();
		checkingUrl=ServerUrlBuilder.getURLBy14132();
		checkingUrl+="/index.php/plugins/interface/attendance/getchecking";
		// The credentials and the URL must be set before fetchRemindConfig, which uses them at
		// once.
		fetchRemindConfig();
	}

	@Override
	public void onDestroy() {
		stopAllTasks();
		VolleyHelper.getRequestQueue().cancelAll(this);
		// Each destroy broadcasts an intent whose action is this service's full class name.
		Intent intent = new Intent("com.meltetra.project.oem.service.CwaNotifiyService");
		sendBroadcast(intent);
		super.onDestroy();
	}
}
