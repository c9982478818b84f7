/*
 * Checks account switching without any server: the user is marked logged in, SettingsActivity
 * opens, its account-manage click is followed by building AccountManagerActivity from the captured
 * intent, and the switch-account click is performed. The test then expects login_status to be
 * false and a scheduled alarm whose pending intent starts LoginActivity.
 */
package com.meltetra.project.oem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.login.LoginActivity;
import com.ralsaria.framework2.utils.AppInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Settings > account > switch account: the user is logged out and the login screen comes back. */
@RunWith(RobolectricTestRunner.class)
public class SwitchAccountTest {

	@Test
	public void switchAccountLogsOutAndRelaunchesLogin() {
		// Marks the user logged in first, so a false value later can only come from the
		// switch-account click.
		AppInitializer.getPrefsHelper().savePref("login_status", true);
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.findViewById(R.id.tv_account_manage).performClick();
		// Robolectric records the started intent instead of launching it; that intent is then used
		// to build AccountManagerActivity as the app would.
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(AccountManagerActivity.class.getName(), next.getComponent().getClassName());

		AccountManagerActivity account = Robolectric.buildActivity(AccountManagerActivity.class, next).setup().get();
		account.findViewById(R.id.switch_account).performClick();

		// getPref is given true as its default, so a missing preference also fails this assertion.
		assertFalse((Boolean) AppInitializer.getPrefsHelper().getPref("login_status", true));
		AlarmManager alarms = (AlarmManager) account.getSystemService(Context.ALARM_SERVICE);
		// The relaunch is scheduled through AlarmManager rather than started directly; the next
		// scheduled alarm's PendingIntent carries the login intent.
		ShadowAlarmManager.ScheduledAlarm relaunch = shadowOf(alarms).peekNextScheduledAlarm();
		Intent login = shadowOf(relaunch.operation).getSavedIntent();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}
}
