/*
 * Receives callbacks from the push SDK for tag, registration, text-message and notification
 * events, turns each into a log line and passes it to showStatus, which does nothing. Registration
 * results are the only callbacks that change shared state: they write
 * XGRegisterService.registerState, which that service's timer reads to decide whether to retry or
 * stop. Each shown notification is copied into a NotificationMessage with a local timestamp and
 * saved through NotificationStore. A click clears all of the app's notifications.
 */
package com.meltetra.project.oem.receiver;

import android.app.NotificationManager;
import android.content.Context;

import com.apkfuns.logutils.LogUtils;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.meltetra.project.oem.service.XGRegisterService;
import com.meltetra.project.oem.utils.NotificationMessage;
import com.meltetra.project.oem.utils.NotificationStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理信鸽推送服务端的事件并记录日志。
 */
public class MessageReceiver extends XGPushBaseReceiver {
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		// A null context ends the callback before anything is logged.
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == XGPushBaseReceiver.SUCCESS) {
			text = "\"" + tagName + "\"删除成功";
		} else {
			text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
		}
		LogUtils.d(text);
		showStatus(context, text);

	}

	@Override
	public void onNotifactionClickedResult(Context context,XGPushClickedResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		if (message.getActionType() == XGPushClickedResult.NOTIFACTION_CLICKED_TYPE) {
			// 通知在通知栏被点击
			text = "通知被打开 :" + message;
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels every notification this app has posted, not only the clicked one, so one tap
			// dismisses all earlier pushes too.
			notificationManager.cancelAll();
		} else if (message.getActionType() == XGPushClickedResult.NOTIFACTION_DELETED_TYPE) {
			// 通知被清除
			text = "通知被清除 :" + message;
		}

		// 获取自定义key-value
		String customContent = message.getCustomContent();
		// Custom content is optional: only a non-empty string is parsed as a JSON object, and only
		// its "key" entry is logged. Malformed JSON is printed, and the click text is still logged
		// below.
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject json = new JSONObject(customContent);
				if (!json.isNull("key"))
					LogUtils.d("get custom value:" + json.getString("key"));

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		LogUtils.d(text);
		showStatus(context, text);
	}

	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult message) {
		if (context == null || message == null) {
			return;
		}
		NotificationMessage msg=new NotificationMessage();
		msg.setMsg_id(message.getMsgId());
		msg.setTitle(message.getTitle());
		msg.setContent(message.getContent());
		msg.setNotificationActionType(message.getNotificationActionType());
		msg.setActivity(message.getActivity());
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The stored update time is the moment the notification was shown on the device, in local
		// time, formatted as year-month-day hour:minute:second.
		msg.setUpdate_time(sdf.format(Calendar.getInstance().getTime()));
		
		// Saving happens before the status call, so the message is stored whatever showStatus
		// does.
		NotificationStore.getInstance(context).save(msg);
		
		showStatus(context, "您有1条新消息, 通知被展示 ， " + message.toString());
	}

	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		if (errorCode == XGPushBaseReceiver.SUCCESS) {
			// Success sets the shared state to REGISTERED so the register service's next tick
			// stops it. Failure resets it to UNREGISTERED, which lets that tick call registerPush
			// again with its cached token.
			XGRegisterService.registerState =  XGRegisterService.REGISTERED;  
			text = message + "注册成功";
		} else {
			XGRegisterService.registerState =  XGRegisterService.UNREGISTERED; 
			text = message + "注册失败，错误码：" + errorCode;
		}
		LogUtils.d(text);
		showStatus(context, text);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == XGPushBaseReceiver.SUCCESS) {
			text = "\"" + tagName + "\"设置成功";
		} else {
			text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
		}
		LogUtils.d(text);
		showStatus(context, text);
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		String text = "收到消息:" + message.toString();
		// 获取自定义key-value
		String customContent = message.getCustomContent();
		// Same optional custom-content parsing as for clicked notifications: only the "key" entry
		// is logged, and a parse failure is printed.
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject json = new JSONObject(customContent);
				if (!json.isNull("key")) {
					LogUtils.d("get custom value:" + json.getString("key"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		LogUtils.d(text);
		showStatus(context, text);
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == XGPushBaseReceiver.SUCCESS) {
			text = "反注册成功";
		} else {
			text = "反注册失败" + errorCode;
		}
		LogUtils.d(text);
		showStatus(context, text);
	}

	// 状态展示为空实现
	private void showStatus(Context context, String msg) {
		
	}

}
