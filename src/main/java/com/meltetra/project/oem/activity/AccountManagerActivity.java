/*
 * Lets the user switch their own presence between online and busy, and shows their avatar, user
 * name and a switch-account button. initView restores the radio selection from PresenceCache,
 * keyed by the JID plus an AndroidIM resource, and only then attaches the listener. Each later
 * selection sends a presence packet through BeemService and writes 500 for the online choice or
 * 300 for the busy one under the same key. initData fills the avatar from AvatarCache and the name
 * from UserConfig, and it uses views that initView looks up.
 */
package com.meltetra.project.oem.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsaria.framework2.core.BaseActivity;
import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.utils.AvatarCache;
import com.meltetra.project.oem.utils.NotificationUtils;
import com.meltetra.project.oem.utils.PresenceCache;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.widget.MyRadioGroup;

import org.jivesoftware.smack.packet.Presence;

public class AccountManagerActivity extends BaseActivity {
	private MyRadioGroup statusGroup;
	private ImageView avatarView;
	private TextView usernameView;
	
	public AccountManagerActivity() {
		super(R.layout.activity_account_manager);
	}

	public static void startAccountManagerActivity(Context context) {
		Intent intent = new Intent(context, AccountManagerActivity.class);
		context.startActivity(intent);
	}

	/**
	 * In each case the order is a local notification, then the packet to the server, then the
	 * cache entry that initView reads back on the next visit.
	 */
	private MyRadioGroup.OnCheckedChangeListener statusChangeListener = new MyRadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(MyRadioGroup group, int checkedId) {
			String jid = String.format("%s/%s", UserConfig.getJid(), "AndroidIM");
			switch (checkedId) {
			case R.id.radio_busy:
				NotificationUtils.notify(AccountManagerActivity.this, R.string.away);
				changeStatusAndPriority(2);
				PresenceCache.getInstance().setPresence(jid, 300);
				break;
			case R.id.radio_online:
				NotificationUtils.notify(AccountManagerActivity.this, R.string.online);
				changeStatusAndPriority(1);
				PresenceCache.getInstance().setPresence(jid, 500);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds an available presence. Status 1 sets the online text and available mode, and 2 sets
	 * the busy text and away mode. Any other value sends the presence with neither set. Priority
	 * is 0 in every case.
	 */
	public void changeStatusAndPriority(int status) {
		Presence presence = new Presence(Presence.Type.available);
		if (status == 1){
			presence.setStatus("在线");
			presence.setMode(Presence.Mode.available);
		}else if(status ==2){
			presence.setStatus("正在忙...");
			presence.setMode(Presence.Mode.away);
		}
		presence.setPriority(0);
		BeemService.sendPacket(presence);
	}

	@Override
	public int getTitleName() {
		return R.string.account_manager;
	}

	@Override
	public void initData() {
		Bitmap avatar = AvatarCache.getInstance().getAvatar(UserConfig.getJid());
		avatarView.setImageBitmap(avatar);
		usernameView.setText(UserConfig.getUserName());
	}

	@Override
	public void initView() {
		findViewById(R.id.switch_account).setOnClickListener(this);
		statusGroup = (MyRadioGroup) findViewById(R.id.rg_switch_status);
		// This lookup uses the key the listener stores under, the JID with a resource; anything
		// but 500 displays as busy.
		int state = PresenceCache.getInstance().getPresence(String.format("%s/%s", UserConfig.getJid(), "AndroidIM"));
		if(state == 500){
			statusGroup.check(R.id.radio_online);
		}else{
			statusGroup.check(R.id.radio_busy);
		}
		// The listener is attached after check(), so restoring the saved selection cannot reach
		// statusChangeListener and no presence is sent just for opening the screen.
		statusGroup.setOnCheckedChangeListener(statusChangeListener);
		
		avatarView = (ImageView) findViewById(R.id.iv_avatar);
		usernameView = (TextView) findViewById(R.id.tv_username);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.switch_account:
			BeemApplication.getContext().finishActivity(false);
			break;
		}
	}
}
