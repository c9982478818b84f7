package com.meltetra.project.oem.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltetra.project.oem.service.CwaNotifiyService;

/**
 * Starts the attendance reminder service again when it reports that it was destroyed.
 */
public class RestartServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, CwaNotifiyService.class));
	}
}
