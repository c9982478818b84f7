package com.meltetra.project.oem.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import com.meltetra.project.oem.ChatMessage;
import com.meltetra.project.oem.database.ChatMessageRepository;
import com.meltetra.project.oem.database.table.MessageTable;
import com.meltetra.project.oem.model.FunctionModel;
import com.meltetra.project.oem.utils.ChatHelper;
import com.meltetra.project.oem.utils.UserConfig;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 单聊窗口
 */
public class PrivateChatActivity extends BaseChatActivity {

	public static void startPrivateChatActivity(Context context, String jid, String name) {
		context.startActivity(newIntent(context, jid, name));
	}

	/** 打开窗口后转发一条消息 */
	public static void startPrivateChatActivity(Context context, String jid, String name,
			MessageTable message) {
		context.startActivity(newIntent(context, jid, name).putExtra("messageTable", message));
	}

	/** 打开窗口后发送一段分享的文字 */
	public static void startPrivateChatActivity(Context context, String jid, String name,
			String text) {
		context.startActivity(newIntent(context, jid, name).putExtra("share_text", text));
	}

	/** 打开窗口后发送一张分享的图片 */
	public static void startPrivateChatActivityWithSharePic(Context context, String jid,
			String name, String imagePath) {
		context.startActivity(newIntent(context, jid, name).putExtra("image_path", imagePath));
	}

	/**
	 * ChatHelper finds the contact in the data Uri, the base class reads "jid" and "show_name".
	 */
	private static Intent newIntent(Context context, String jid, String name) {
		Intent intent = new Intent(context, PrivateChatActivity.class);
		intent.setData(Uri.parse("xmpp:" + StringUtils.parseBareAddress(jid)));
		intent.putExtra("jid", jid);
		intent.putExtra("show_name", name);
		return intent;
	}

	@Override
	protected ChatHelper.CHAT_TYPE getChatType() {
		return ChatHelper.CHAT_TYPE.SINGLE_CHAT;
	}

	@Override
	protected List<List<FunctionModel>> getFaceMenus() {
		return FunctionModel.getFunctionList(Message.Type.chat);
	}

	@Override
	protected ChatMessage createPacket() {
		ChatMessage message = new ChatMessage(jid, 200);
		message.setFrom(UserConfig.getJid());
		message.setSenderJID(UserConfig.getJid());
		return message;
	}

	@Override
	protected void storeMessage(ChatMessage message) {
		// The row's sender is read from "from": a message of the user's own carries the user's jid
		// there, whichever way it was built.
		if (!StringUtils.parseBareAddress(UserConfig.getJid()).equals(
				StringUtils.parseBareAddress(message.getTo())))
			message.setFrom(UserConfig.getJid());
		multiportMessageHandle(message, new ChatMessageRepository().savePrivateChatMessage(message, jid, "1"));
	}

	@Override
	protected void onChatReady() {
		setTitle(showName);
	}

	@Override
	protected void onConnected() {
		sendShared(this);
	}

	/**
	 * Sends what a chat window was opened to forward or share, once.
	 */
	static void sendShared(BaseChatActivity activity) {
		Intent intent = activity.getIntent();
		MessageTable message = (MessageTable) intent.getSerializableExtra("messageTable");
		String text = intent.getStringExtra("share_text");
		String imagePath = intent.getStringExtra("image_path");
		intent.removeExtra("messageTable");
		intent.removeExtra("share_text");
		intent.removeExtra("image_path");
		if (message != null)
			activity.resendMessage(message);
		if (text != null)
			activity.sendText(text);
		if (imagePath != null)
			activity.sendImagePath(imagePath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		addMoreMenu(menu, Arrays.asList("清除消息"));
		return super.onCreateOptionsMenu(menu);
	}
}
