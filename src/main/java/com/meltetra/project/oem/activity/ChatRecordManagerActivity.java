package com.meltetra.project.oem.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.ralsaria.framework2.core.BaseActivity;
import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.database.ContactDao;
import com.meltetra.project.oem.database.MessageDao;
import com.meltetra.project.oem.utils.DialogUtils;

/**
 * The user's chat records: clearing them all drops every message and every recent conversation of
 * the logged-in user, and tells the message list to reload.
 */
public class ChatRecordManagerActivity extends BaseActivity {

	public ChatRecordManagerActivity() {
		super(R.layout.activity_chat_record);
	}

	public static void startChatRecordManagerActivity(Context context) {
		context.startActivity(new Intent(context, ChatRecordManagerActivity.class));
	}

	@Override
	public int getTitleName() {
		return R.string.chat_record;
	}

	@Override
	public void initView() {
		findViewById(R.id.tv_clear_chat_record).setOnClickListener(this);
	}

	@Override
	public void initData() {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_clear_chat_record) {
			DialogUtils.showDialog(this, R.string.warning, R.string.clear_chat_record_sure, R.string.cancel,
					R.string.sure, new ClearClickListener());
		}
	}

	private class ClearClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			new MessageDao(BeemApplication.getContext().getHelper()).cleanHistoryMessage();
			new ContactDao(BeemApplication.getContext().getHelper()).deleteAll();
			sendBroadcast(new Intent("bsrs.push.message"));
			Toast.makeText(ChatRecordManagerActivity.this, R.string.chat_record_cleared, Toast.LENGTH_SHORT).show();
		}
	}
}
