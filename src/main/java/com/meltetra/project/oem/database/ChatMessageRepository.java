/*
 * Turns a chat message into two stored rows: a recent-conversation entry upserted through
 * ContactDao, and a full message row inserted through MessageDao. Both save paths reduce addresses
 * to bare form, serialize the body with MessageConverter and take the time from the message's
 * delay time. saveRecentMessage fills in the owner, time and key that every recent entry shares
 * before it is written.
 */
package com.meltetra.project.oem.database;

import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.database.table.MessageTable;
import com.meltetra.project.oem.database.table.RecentMessageTable;
import com.meltetra.project.oem.utils.DateUtils;
import com.meltetra.project.oem.utils.MessageConverter;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.utils.UuidUtils;
import com.meltetra.project.oem.ChatMessage;

import org.jivesoftware.smack.util.StringUtils;

public class ChatMessageRepository {

	/**
	 * 保存私聊消息
	 */
	public MessageTable savePrivateChatMessage(ChatMessage message, String to, String isRead) {
		String from=StringUtils.parseBareAddress(message.getFrom());
		String receiver=StringUtils.parseBareAddress(message.getTo());
		String msgBody = MessageConverter.getJSONArray(message);
		long time = DateUtils.getTimestamp(message.getDelaytime());
		RecentMessageTable recent = new RecentMessageTable();
		// The recent entry and the message row are keyed on the bare form of to, while the sender
		// fields come from message.getFrom().
		String jid = StringUtils.parseBareAddress(to);
		recent.setJid(jid);
		recent.setUsername(message.getName());
		// Private entries always get type "0"; saveRoomChatMessage uses "1" when no type is given.
		recent.setType("0");
		recent.setContent(msgBody);
		saveRecentMessage(recent);
		String receiverName=UuidUtils.getUsername(receiver);
		String sender=UuidUtils.getUsername(from);
		MessageTable msg = new MessageTable();
		msg.setJid(jid);
		msg.setContent(msgBody);
		msg.setCreateTime(time);
		msg.setReceiver(receiverName);
		msg.setSender(sender);
		msg.setIsreaded(isRead);
		msg.setUserId(UserConfig.getPid());
		msg.setSenderJid(from);
		msg.setUuid(message.getmUID());
		return new MessageDao(BeemApplication.getContext().getHelper()).createEntity(msg);
	}

	/**
	 * 保存最近消息
	 */
	public void saveRecentExtMessage(String jid,String type) {
		RecentMessageTable recentMessage = new RecentMessageTable();
		recentMessage.setJid(jid);
		recentMessage.setType(type);
		saveRecentMessage(recentMessage);
	}


	/**
	 * 保存最近消息
	 */
	public void saveRecentMessage(RecentMessageTable recent) {
		saveRecentMessage(recent, false, null);
	}

	public void saveRecentMessage(RecentMessageTable recent, boolean addRecentName, String username) {
		recent.setLastTime(System.currentTimeMillis());
		recent.setUserId(UserConfig.getPid());
		// The key joins jid and pid with no separator, e.g. jid "a@h" and pid "7" give "a@h7", so
		// createOrUpdate keeps one row per contact per user and each new message replaces the
		// previous one.
		recent.setId(recent.getJid() + UserConfig.getPid());
		// Entries from saveRecentExtMessage carry no content and are stored without the transform.
		if (recent.getContent() != null) {
			if (addRecentName) {
				// Room entries prefix the transformed text with the sender name and a colon, e.g.
				// "bob:" followed by the text.
				recent.setContent(username + ":" + MessageConverter.transform(recent.getContent()));
			} else {
				recent.setContent((MessageConverter.transform(recent.getContent())));
			}
		}
		new ContactDao(BeemApplication.getContext().getHelper()).createOrUpdateEntity(recent);
	}

	/**
	 * 保存聊天室消息
	 */
	public MessageTable saveRoomChatMessage(ChatMessage message, String to, String type, String isRead) {
		if (type == null)
			type = "1";
		String from;
		// The sender JID is used when present; the from address is the fallback.
		if(message.getSenderJID()!=null){
			from=StringUtils.parseBareAddress(message.getSenderJID());
		}else{
			from=StringUtils.parseBareAddress(message.getFrom());
		}
		String receiver=StringUtils.parseBareAddress(message.getTo());
		String msgBody = MessageConverter.getJSONArray(message);
		long time = DateUtils.getTimestamp(message.getDelaytime());
		RecentMessageTable recent = new RecentMessageTable();
		// Unlike the private path, to is stored as given, without reducing it to a bare address.
		recent.setJid(to);
		recent.setUsername(message.getName());
		recent.setType(type);
		recent.setContent(msgBody);
		String receiverName="";
		// A receiver containing the host name is looked up as a conference to get its name; any
		// other receiver is reduced to its user name.
		if(receiver.contains(UuidUtils.getHostname())){
			receiverName=UuidUtils.getConferenceTypeMap(receiver).getName();
		}else{
			receiverName=UuidUtils.getUsername(receiver);
		}
		String sender=UuidUtils.getUsername(from);
		saveRecentMessage(recent, true, sender);
		MessageTable msg = new MessageTable();
		msg.setContent(msgBody);
		msg.setCreateTime(time);
		msg.setReceiver(receiverName);
		msg.setSender(sender);
		msg.setJid(to);
		msg.setIsreaded(isRead);
		msg.setUserId(UserConfig.getPid());
		msg.setSenderJid(from);
		msg.setUuid(message.getmUID());
		return new MessageDao(BeemApplication.getContext().getHelper()).createEntity(msg);
	}

}
