/*
 * Gates LoginActivity's login on a fixed set of runtime permissions. When all are held, it calls
 * validateAndLogin directly; otherwise it shows a rationale or asks the system for them. The
 * answer comes back through handlePermissionResult under request code 0.
 */
package com.meltetra.project.oem.activity.login;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class LoginPermissions {
	private static final String[] permissions = new String[] {
			Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS,
			Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.CALL_PHONE,
			Manifest.permission.PROCESS_OUTGOING_CALLS };

	private static final int REQUEST_PERMISSIONS = 0;

	static void requestPermissions(LoginActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, permissions)) {
			target.validateAndLogin();
		} else {
			// If a rationale is due, the request waits until the user confirms the dialog.
			if (PermissionUtils.shouldShowRequestPermissionRationale(target,
					permissions)) {
				target.showPermissionRationale(new RationaleCallback(target));
			} else {
				ActivityCompat.requestPermissions(target, permissions,
						REQUEST_PERMISSIONS);
			}
		}
	}

	static void handlePermissionResult(LoginActivity target,
			int requestCode, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSIONS:
			// A target below API 23 that lacks the permissions leaves the result unhandled.
			if (PermissionUtils.getTargetSdkVersion(target) < 23
					&& !PermissionUtils.hasSelfPermissions(target, permissions)) {
				// Pre-M target without the permissions: nothing to do
				break;
			}
			if (PermissionUtils.verifyPermissions(grantResults)) {
				target.validateAndLogin();
			} else {
				// When the request is denied and the system will not ask again, the user is sent
				// to settings; otherwise nothing happens until the next tap.
				if (!PermissionUtils.shouldShowRequestPermissionRationale(
						target, permissions)) {
					target.showPermissionSettings();
				}
			}
			break;
		default:
			break;
		}
	}

	private static final class RationaleCallback implements PermissionRequest {

		/**
		 * A weak reference, so a pending rationale dialog does not keep the activity alive;
		 * proceed skips the request if it is gone.
		 */
		private final WeakReference<LoginActivity> activityRef;

		private RationaleCallback(LoginActivity activity) {
			activityRef = new WeakReference<LoginActivity>(activity);
		}

		@Override
		public void proceed() {
			LoginActivity activity = activityRef.get();
			if (activity != null) {
				ActivityCompat.requestPermissions(activity, permissions,
						REQUEST_PERMISSIONS);
			}
		}

		@Override
		public void cancel() {
			// Do nothing.
		}

	}
}
