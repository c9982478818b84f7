/*
 * Builds and posts status-bar notifications with NotificationCompat. Every public entry point goes
 * through buildNotification, which sets the icon, texts and timestamp, adds an optional ticker and
 * tap intent, and adds sound and vibration from UserConfig only when asked. The resource-based
 * path always uses id 10000 with no sound, while the other overloads post under the caller's id
 * with sound requested, so the user's settings decide how they alert.
 */
package com.meltetra.project.oem.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.home.MeltetraHome;

/**
 * 通知显示辅助类
 */
public class NotificationUtils {
	/**
	 * idCode is used here only as the PendingIntent request code, and callers post the
	 * notification under the same number.
	 */
	private static Notification buildNotification(Context context,
			int idCode, int smallIcon, String ticker, String title,
			String text, Intent intent, boolean autoCancel,
			boolean isSound) {
		long when = System.currentTimeMillis();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(smallIcon).setContentTitle(title)
				.setContentText(text).setWhen(when).setAutoCancel(autoCancel);
		// A null or empty ticker is left unset rather than shown as blank text.
		if (!TextUtils.isEmpty(ticker))
			builder.setTicker(ticker);
		if (intent != null) {
			// FLAG_CANCEL_CURRENT cancels any matching PendingIntent for this request code and
			// intent, so the newest extras are delivered and the older pending intent stops
			// working.
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					idCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			builder.setContentIntent(contentIntent);
		}
		// 是否开启声音和震动
		if (isSound) {
			// Sound and vibration are checked separately, so either one can be on without the
			// other.
			if (UserConfig.getSound())
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (UserConfig.getVibrate())
				builder.setVibrate(new long[] {500L,1000L});
		}
		
		return builder.build();
	}
	
	/**
	 * Uses fixed id 10000 and no sound, so repeated calls update one silent notification that
	 * opens MeltetraHome.
	 */
	public static Notification getNotification(Context context,
			int resId) {
		Intent intent = new Intent(context, MeltetraHome.class);
		// The login name serves as both ticker and title, and the body text comes from the string
		// resource.
		return buildNotification(context, 10000, R.drawable.notify_icon, UserConfig.getLoginName(),
				UserConfig.getLoginName(),
				context.getString(resId), intent, true, false);
	}
	
	public static void notify(Context context, int resId) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = getNotification(context, resId);
		// The same id 10000 that getNotification uses for its intent, so each call replaces the
		// previous notification from this path.
		notificationManager.notify(10000, notification);
	}

	/**
	 * 生成指定的通知
	 * 
	 * @param idCode
	 *            识别码
	 * @param smallIcon
	 *            小图标
	 * @param ticker
	 *            摘要名
	 * @param title
	 *            标题
	 * @param text
	 *            正文
	 * @param intent
	 *            新Intent
	 * @param autoCancel
	 *            是否自动释放
	 */
	public static void notify(Context context, int idCode, int smallIcon,
			String ticker, String title, String text, Intent intent,
			boolean autoCancel) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = buildNotification(context, idCode,
				smallIcon, ticker, title, text, intent, autoCancel, true);
		notificationManager.notify(idCode, notification);
	}

	/**
	 * 生成通知
	 * 
	 * @param idCode
	 *            识别码
	 * @param title
	 *            标题
	 * @param ticker
	 *            摘要内容
	 * @param text
	 *            正文
	 * @param intent
	 *            需要跳转的Intent
	 */
	public static void notify(Context context, int idCode, String title,
			String ticker, String text, Intent intent) {
		// This overload takes title before ticker, while the overload it calls takes ticker before
		// title, so the arguments are swapped when passed on; it also fixes the icon and
		// auto-cancel.
		notify(context, idCode, R.drawable.notify_icon, ticker, title, text,
				intent, true);
	}
}
