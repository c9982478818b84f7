package com.meltetra.project.oem.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralsaria.framework2.core.BaseActivity;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.model.OrganizationModel;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.utils.UuidUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.EnterPresence;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.CreateGroup;
import org.jivesoftware.smackx.packet.InviteMessage;

/**
 * Creates a room on the conference service: extra "type" "1" a group, "0" a discussion group. The
 * user picks its members, enters the new room (and owns it), the room's form names it and the picked
 * people are invited into it; RESULT_OK when sent.
 */
public class CreateGroupActivity extends BaseActivity {

	private EditText nameEdit;
	private EditText subjectEdit;
	private static final int requestMembers = 1;

	public CreateGroupActivity() {
		super(R.layout.activity_create_group);
	}

	public static void startCreateGroupActivityForResult(Activity activity, String type, int requestCode) {
		Intent intent = new Intent(activity, CreateGroupActivity.class);
		intent.putExtra("type", type);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public int getTitleName() {
		return "1".equals(getIntent().getStringExtra("type")) ? R.string.create_group : R.string.create_discuss_group;
	}

	@Override
	public void initView() {
		nameEdit = (EditText) findViewById(R.id.et_group_name);
		subjectEdit = (EditText) findViewById(R.id.et_group_subject);
		findViewById(R.id.btn_create).setOnClickListener(this);
	}

	@Override
	public void initData() {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.btn_create) {
			return;
		}
		String name = nameEdit.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, R.string.group_name_hit, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!BeemService.isConnection()) {
			Toast.makeText(this, R.string.create_group_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		startActivityForResult(new Intent(this, SelectMembersActivity.class), requestMembers);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != requestMembers || resultCode != RESULT_OK) {
			return;
		}
		String name = nameEdit.getText().toString().trim();
		String roomJid = UuidUtils.getUUID() + "@" + UuidUtils.getHostname();
		EnterPresence enter = new EnterPresence();
		enter.setTo(roomJid);
		enter.setCtype("enter");
		enter.setRjid(UserConfig.getJid());
		BeemService.sendPacket(enter);

		CreateGroup form = new CreateGroup();
		form.setTo(roomJid);
		form.setType(IQ.Type.SET);
		form.setRoomname(name);
		form.setSubject(subjectEdit.getText().toString().trim());
		form.setDesc("");
		form.setIntro("");
		form.setPersistent(getIntent().getStringExtra("type"));
		BeemService.sendPacket(form);

		List<String> jids = new ArrayList<String>();
		for (OrganizationModel member : (List<OrganizationModel>) data.getSerializableExtra("selectlist")) {
			jids.add(member.getJid());
		}
		InviteMessage invite = new InviteMessage();
		invite.setTo(roomJid);
		invite.setJidList(jids);
		invite.setRoomCreater(UserConfig.getUserName());
		invite.setRoomCreaterJID(UserConfig.getJid());
		invite.setRoomSubject(form.getSubject());
		invite.setPersisdent(form.getPersistent());
		BeemService.sendPacket(invite);
		setResult(RESULT_OK);
		finish();
	}
}
