package com.meltetra.project.oem.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

/**
 * Keeps every push notification shown, one JSON entry per message id, in the preferences file
 * "notifications".
 */
public class NotificationStore {
	private static NotificationStore instance;

	private final SharedPreferences prefs;

	private NotificationStore(Context context) {
		// The application context is kept, so the singleton holds no activity alive.
		prefs = context.getApplicationContext().getSharedPreferences("notifications", Context.MODE_PRIVATE);
	}

	public static synchronized NotificationStore getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationStore(context);
		}
		return instance;
	}

	public void save(NotificationMessage msg) {
		// apply writes in the background; a message with an id already saved replaces the old
		// entry.
		prefs.edit().putString(String.valueOf(msg.getMsg_id()), JSON.toJSONString(msg)).apply();
	}
}
