/*
 * Settings screen for three on/off options, push registration state, avatar, update check and
 * links to other screens. initView binds the views and shows the avatar, then initData draws each
 * toggle from UserConfig, so initView must run first. A toggle click flips its icon, saves the
 * negated value under its own preference key and updates UserConfig to match. The update check
 * fetches a version file from the configured host, and UpdateListener turns the reply into an
 * AppUpdateInfo for AppUpdateManager.
 */
package com.meltetra.project.oem.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.request.StringRequest;
import com.ralsaria.framework2.core.BaseRequestActivity;
import com.ralsaria.framework2.model.AppUpdateInfo;
import com.ralsaria.framework2.utils.AppInitializer;
import com.ralsaria.framework2.utils.AppUpdateManager;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.service.XGRegisterService;
import com.meltetra.project.oem.utils.AvatarCache;
import com.meltetra.project.oem.utils.UserConfig;

public class SettingsActivity extends BaseRequestActivity {

	private ImageView soundToggle;
	private ImageView vibrateToggle;
	private ImageView presenceSortToggle;
	private ImageView avatarView;
	private TextView xgStateView;

	public SettingsActivity() {
		super(R.layout.activity_settings);
	}

	/**
	 * The avatar is looked up by the current user's jid, so it reflects whatever AvatarCache holds
	 * at call time.
	 */
	private void refreshAvatar() {
		Bitmap avatar = AvatarCache.getInstance().getAvatar(UserConfig.getJid());
		avatarView.setImageBitmap(avatar);
	}

	@Override
	public int getTitleName() {
		return R.string.settings;
	}

	@Override
	public void initData() {
		if (UserConfig.getSound()) {
			soundToggle.setImageResource(R.drawable.setting_toggle_open);
		} else {
			soundToggle.setImageResource(R.drawable.setting_toggle_close);
		}
		if (UserConfig.getVibrate()) {
			vibrateToggle.setImageResource(R.drawable.setting_toggle_open);
		} else {
			vibrateToggle.setImageResource(R.drawable.setting_toggle_close);
		}
		if (UserConfig.getPresenceSort()) {
			presenceSortToggle.setImageResource(R.drawable.setting_toggle_open);
		} else {
			presenceSortToggle.setImageResource(R.drawable.setting_toggle_close);
		}
		// Green text when XGRegisterService reports REGISTERED, red in every other state.
		if (XGRegisterService.registerState == XGRegisterService.REGISTERED) {
			xgStateView.setTextColor(getResources().getColor(R.color.green));
			xgStateView.setText("\u6b63\u5e38");
		} else {
			xgStateView.setTextColor(getResources().getColor(R.color.red));
			xgStateView.setText("\u5f02\u5e38");
		}
	}

	@Override
	public void initView() {
		soundToggle = (ImageView) findViewById(R.id.iv_voice);
		vibrateToggle = (ImageView) findViewById(R.id.iv_vibrate);
		presenceSortToggle = (ImageView) findViewById(R.id.iv_presence_sort);
		avatarView = (ImageView) findViewById(R.id.iv_avatar);
		xgStateView = (TextView) findViewById(R.id.tv_xg_state);
		refreshAvatar();
		soundToggle.setOnClickListener(this);
		vibrateToggle.setOnClickListener(this);
		presenceSortToggle.setOnClickListener(this);
		findViewById(R.id.layout_personal_info).setOnClickListener(this);
		findViewById(R.id.tv_account_manage).setOnClickListener(this);
		findViewById(R.id.tv_chat_record).setOnClickListener(this);
		findViewById(R.id.tv_check_update).setOnClickListener(this);
		findViewById(R.id.tv_about).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the personal info screen started from onClick, so the avatar is
		// reloaded after it returns RESULT_OK.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				refreshAvatar();
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_personal_info:
			// Personal info is opened only while the service reports a connection; otherwise the
			// user just sees a toast.
			if (BeemService.isConnection()) {
				Intent intent = new Intent(this, PersonalInfoActivity.class);
				intent.putExtra("jid", UserConfig.getJid());
				startActivityForResult(intent, 1);
			} else {
				Toast.makeText(this, R.string.BeemBroadcastReceiverDisconnect,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_account_manage:
			AccountManagerActivity.startAccountManagerActivity(this);
			break;
		case R.id.tv_chat_record:
			ChatRecordManagerActivity.startChatRecordManagerActivity(this);
			break;
		case R.id.iv_voice:
			// Each toggle follows the same steps: read the current value, show the opposite icon,
			// then write the negation both to preferences and to UserConfig. For example, sound on
			// shows the closed icon, saves false under "is_sound" and sets UserConfig to false.
			// initData reads UserConfig, so both stores must change together.
			boolean isSoundOpen = UserConfig.getSound();
			if (isSoundOpen) {
				soundToggle.setImageResource(R.drawable.setting_toggle_close);
			} else {
				soundToggle.setImageResource(R.drawable.setting_toggle_open);
			}
			AppInitializer.getPrefsHelper().savePref("is_sound",
					!isSoundOpen);
			UserConfig.setSound(isSoundOpen ? false : true);
			break;
		case R.id.iv_vibrate:
			boolean isVibrateOpen = UserConfig.getVibrate();
			if (isVibrateOpen) {
				vibrateToggle.setImageResource(R.drawable.setting_toggle_close);
			} else {
				vibrateToggle.setImageResource(R.drawable.setting_toggle_open);
			}
			AppInitializer.getPrefsHelper().savePref("is_vibrate",
					!isVibrateOpen);
			UserConfig.setVibrate(isVibrateOpen ? false : true);
			break;
		case R.id.iv_presence_sort:
			boolean isSort = UserConfig.getPresenceSort();
			if (isSort) {
				presenceSortToggle
						.setImageResource(R.drawable.setting_toggle_close);
			} else {
				presenceSortToggle
						.setImageResource(R.drawable.setting_toggle_open);
			}
			AppInitializer.getPrefsHelper().savePref("presence_sort",
					!isSort);
			UserConfig.setPresenceSort(isSort ? false : true);
			break;
		case R.id.tv_check_update:
			show();
			// The version file is fetched from the configured host on fixed port 14132, with no
			// request cache.
			String url = String.format("http://%s:%s/update/%s",
					UserConfig.getHost(), "14132",
					"meltetra_mob_ver.txt");
			StringRequest updateRequest = new StringRequest(url, new UpdateListener(),
					new VolleyErrorListener());
			enqueueRequestNoCache(updateRequest);
			break;
		case R.id.tv_about:
			AboutActivity.startAboutActivity(this);
			break;
		}
	}

	@Override
	public void onSuccess(String response) {
		
	}

	@Override
	public void request() {
		
	}

	/**
	 * Expects the reply as a version line and a file name, split by CRLF; for example
	 * "2.1\r\napp.apk" gives version "2.1" and a download URL ending in /update/app.apk on the
	 * same host and port. A reply without CRLF only dismisses the progress display. The update is
	 * marked not forced and the other text fields are left empty.
	 */
	private class UpdateListener implements Response.Listener<String> {
		@Override
		public void onResponse(String response) {
			dismiss();
			if (response.contains("\r\n")) {
				String[] info = response.split("\r\n");
				String url = String.format("http://%s:%s/update/%s",
						UserConfig.getHost(), "14132", info[1]);
				AppUpdateInfo model = new AppUpdateInfo();
				model.setVersion(info[0]);
				model.setIs_force(0);
				model.setTips("");
				model.setSha1("");
				model.setDescription("");
				model.setUpdate_time("");
				model.setUpgrade_url(url);
				AppUpdateManager.init(SettingsActivity.this,
						model, false, true);
				AppUpdateManager.update();
			}
		}
	}

}
