package com.meltetra.project.oem.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.apkfuns.logutils.LogUtils;
import com.meltetra.project.oem.ChatCreationListener;
import com.meltetra.project.oem.ChatManager;
import com.meltetra.project.oem.ChatMessage;
import com.meltetra.project.oem.IChat;
import com.meltetra.project.oem.IMessageListener;
import com.meltetra.project.oem.Participant;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.database.ChatMessageRepository;
import com.meltetra.project.oem.database.JoinRequestDao;
import com.meltetra.project.oem.database.table.ReqJoinTable;
import com.meltetra.project.oem.model.OfficeChangeModel;
import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.utils.NotificationUtils;
import com.meltetra.project.oem.utils.SubMessage;
import com.meltetra.project.oem.utils.SubMessageBuilder;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.utils.UuidUtils;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;

/**
 * The chats of one connection, one ChatSession per person or room (bare JID). Every message that
 * arrives is also kept here: a join request becomes a request row; a message whose chat no window
 * shows is saved unread in the message table and the recent list, and notified.
 */
public class ChatManagerImpl extends ChatManager.ChatManagerStub {

	private final Context context;
	private final org.jivesoftware.smack.ChatManager adaptee;
	private final Map<String, ChatSession> sessions = new ConcurrentHashMap<String, ChatSession>();
	private final RemoteCallbackList<ChatCreationListener> creationListeners = new RemoteCallbackList<ChatCreationListener>();

	public ChatManagerImpl(Context context, XMPPConnection connection) {
		this.context = context;
		this.adaptee = connection.getChatManager();
		this.adaptee.addChatListener(new ChatCreatedListener());
		connection.addPacketListener(new IncomingListener(), new PacketTypeFilter(Message.class));
	}

	@Override
	public IChat createChat(Participant contact, IMessageListener listener) {
		return createChat(contact.getJIDWithRes(), listener);
	}

	/**
	 * The chat with a person or room, made when there is none yet.
	 */
	public IChat createChat(String jid, IMessageListener listener) {
		ChatSession session = sessions.get(StringUtils.parseBareAddress(jid));
		if (session == null) {
			// The listener below registers the session.
			Chat chat = adaptee.createChat(jid, (MessageListener) null);
			session = sessions.get(StringUtils.parseBareAddress(chat.getParticipant()));
		}
		session.addMessageListener(listener);
		return session;
	}

	@Override
	public void addChatCreationListener(ChatCreationListener listener) {
		if (listener != null) {
			creationListeners.register(listener);
		}
	}

	@Override
	public void removeChatCreationListener(ChatCreationListener listener) {
		if (listener != null) {
			creationListeners.unregister(listener);
		}
	}

	@Override
	public void deleteChatNotification(IChat chat) {
		try {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
					.cancel(chat.getParticipant().getJID().hashCode());
		} catch (RemoteException e) {
			LogUtils.e(e);
		}
	}

	/**
	 * Wraps each new Smack chat in a session. A chat the other side opens for a person who already
	 * has a session hands its messages to that session.
	 */
	private class ChatCreatedListener implements ChatManagerListener {

		@Override
		public void chatCreated(Chat chat, boolean createdLocally) {
			String jid = StringUtils.parseBareAddress(chat.getParticipant());
			final ChatSession existing = sessions.get(jid);
			if (existing != null) {
				chat.addMessageListener(new MessageListener() {
					public void processMessage(Chat from, Message message) {
						for (MessageListener l : existing.getAdaptee().getListeners()) {
							l.processMessage(existing.getAdaptee(), message);
						}
					}
				});
				return;
			}
			ChatSession session = new ChatSession(chat);
			sessions.put(jid, session);
			int count = creationListeners.beginBroadcast();
			for (int i = 0; i < count; i++) {
				try {
					creationListeners.getBroadcastItem(i).chatCreated(session, createdLocally);
				} catch (RemoteException e) {
					LogUtils.e(e);
				}
			}
			creationListeners.finishBroadcast();
		}
	}

	/**
	 * Sees every message. Group messages are handed to their room's session (Smack's chats only
	 * carry one-to-one messages).
	 */
	private class IncomingListener implements PacketListener {

		@Override
		public void processPacket(Packet packet) {
			Message message = (Message) packet;
			boolean group = message.getType() == Message.Type.groupchat;
			if (!group && message.getType() != Message.Type.chat) {
				return;
			}
			String jid = StringUtils.parseBareAddress(message.getFrom());
			ChatSession session = sessions.get(jid);
			if (group && session != null) {
				for (MessageListener l : session.getAdaptee().getListeners()) {
					l.processMessage(session.getAdaptee(), message);
				}
			}
			try {
				keep(new ChatMessage(message), jid, group, session != null && session.isOpen());
			} catch (RuntimeException e) {
				LogUtils.e(e);
			}
		}
	}

	private void keep(ChatMessage message, String jid, boolean group, boolean shown) {
		if (message.getmReqGroupNode() != null && !"1".equals(message.getIsreqjoinrefuse())) {
			keepJoinRequest(message, jid);
			return;
		}
		String body = message.getBody();
		// Typing notices, upload receipts (a file message, sent once after its upload, is kept),
		// subject changes and the notice of a destroyed room are not messages of the conversation;
		// an open window keeps its own.
		if (shown || "1".equals(message.getIscomposing())
				|| (TextUtils.isEmpty(body) || !TextUtils.isEmpty(message.getSuccessed())) && message.GetFileNode() == null
				|| (body != null && body.contains("主题设置为")) || "delroom".equals(message.getNoticetype())) {
			return;
		}
		// Received parts, as a chat window would add them (ChatSession.addMessage).
		for (SubMessage part : SubMessageBuilder.Trans2SubMessage(message)) {
			part.direction = 1;
			message.AddSubMessage(part);
		}
		ChatMessageRepository repository = new ChatMessageRepository();
		String name;
		if (group) {
			HostedRoom room = UuidUtils.getConferenceTypeMap(jid);
			repository.saveRoomChatMessage(message, jid, room != null && "0".equals(room.getConferencetype()) ? "2" : "1", "0");
			name = room != null ? room.getName() : StringUtils.parseName(jid);
		} else {
			repository.savePrivateChatMessage(message, jid, "0");
			name = UuidUtils.getUsername(jid);
		}
		NotificationUtils.notify(context, jid.hashCode(), name, name, body, launchIntent());
		context.sendBroadcast(new Intent("bsrs.push.message"));
	}

	/**
	 * A request to join a room the user manages: kept for the join-request screen, which hears of
	 * it on EventBus.
	 */
	private void keepJoinRequest(ChatMessage message, String jid) {
		ReqJoinTable request = new ReqJoinTable(0, System.currentTimeMillis(), UserConfig.getPid(), jid,
				UuidUtils.getUsername(jid), message.getmReqGroupNode().getGroupjid(),
				message.getmReqGroupNode().getGroupname(), 0);
		request = new JoinRequestDao(BeemApplication.getContext().getHelper()).createEntity(request);
		new ChatMessageRepository().saveRecentExtMessage("wiseucreqjoin", "5");
		if (request != null) {
			EventBus.getDefault().post(request);
		}
		EventBus.getDefault().post(new OfficeChangeModel("wiseucreqjoin", OfficeChangeModel.OPERATION_TYPE.ADD));
		String text = request != null ? request.getOther_loginname() + context.getString(R.string.new_join_request) : "";
		NotificationUtils.notify(context, 30000, text, text, message.getmReqGroupNode().getGroupname(), launchIntent());
		context.sendBroadcast(new Intent("bsrs.push.message"));
	}

	private Intent launchIntent() {
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}
}
