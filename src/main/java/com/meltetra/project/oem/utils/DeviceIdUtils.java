package com.meltetra.project.oem.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * The device number sent when the push account is requested: the device's Android id.
 */
public class DeviceIdUtils {

	/**
	 * Read afresh on each call; null when the setting is absent.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
