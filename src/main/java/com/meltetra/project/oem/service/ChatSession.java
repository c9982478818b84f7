/*
 * Adapts one Smack chat to the IChat binder interface. sendMessage splits an outgoing message into
 * sub-messages with SubMessageBuilder and sends it over XMPP through sendPlainMessage or
 * sendGroupMessage, unless the first sub-message has type 2. It then appends the message to the
 * shared history list. Incoming packets arrive through MessageListener, which turns them into
 * ChatMessage objects, stores most of them via addMessage, starts media downloads for packets that
 * carry a success id, and broadcasts to the registered ChatListener callbacks. Chat-state changes
 * update the state field and are broadcast the same way.
 */
package com.meltetra.project.oem.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.DownloadRequest;
import com.apkfuns.logutils.LogUtils;
import com.ralsaria.framework2.net.volley.VolleyHelper;
import com.ralsaria.framework2.utils.AppCacheUtils;
import com.meltetra.project.oem.ChatListener;
import com.meltetra.project.oem.ChatMessage;
import com.meltetra.project.oem.IChat;
import com.meltetra.project.oem.Participant;
import com.meltetra.project.oem.model.EmptyModel;
import com.meltetra.project.oem.utils.ServerUrlBuilder;
import com.meltetra.project.oem.utils.SubMessage;
import com.meltetra.project.oem.utils.SubMessageBuilder;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MutilMessage;
import org.jivesoftware.smackx.ChatState;

public class ChatSession extends IChat.Stub {

	/**
	 * Every XMPP send in this class goes through this chat, and the constructor hooks
	 * MessageListener onto it.
	 */
	private final org.jivesoftware.smack.Chat adaptee;
	private final Participant participant;
	private final List<ChatMessage> messages;
	/**
	 * A broadcast over this list must sit between beginBroadcast and finishBroadcast. Entries are
	 * keyed by binder, so registering the same listener twice keeps one entry, and an entry is
	 * dropped when its process dies.
	 */
	private final RemoteCallbackList<ChatListener> listeners = new RemoteCallbackList<ChatListener>();
	private final MessageListener messageListener = new MessageListener();

	private boolean open;
	private int count = 0;
	/**
	 * Holds whichever was written last: a value from setState, or the ChatState enum name written
	 * by stateChanged.
	 */
	private String state;
	private String sender;

	public ChatSession(org.jivesoftware.smack.Chat adaptee) {
		this.adaptee = adaptee;
		this.participant = new Participant(adaptee.getParticipant());
		// Synchronized: the chat listener thread adds while binder calls send and read.
		this.messages = Collections.synchronizedList(new LinkedList<ChatMessage>());
		// From here on, incoming messages and chat-state changes for this chat reach
		// MessageListener.
		this.adaptee.addMessageListener(messageListener);
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links before the prefix test. An
	 * IOException counts as outside, so nothing is downloaded to a path that cannot be resolved.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator stops a sibling folder with a longer name from matching. Base
			// "/c/images" becomes "/c/images/", so "/c/images2/a.jpg" fails while
			// "/c/images/a.jpg" passes.
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return filePath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies the message fields onto a chat-type packet. A message with a file node has its packet
	 * built but not sent. An XMPPException is only logged, so the caller gets no sign of failure.
	 */
	private void sendPlainMessage(ChatMessage message) {

		org.jivesoftware.smack.packet.Message xmppMessage = new org.jivesoftware.smack.packet.Message();
		xmppMessage.setUID(message.getmUID());
		xmppMessage.setTo(message.getTo());
		xmppMessage.setBody(message.getBody());
		xmppMessage.setThread(message.getThread());
		xmppMessage.setSubject(message.getSubject());
		xmppMessage.setAndroidpicture(message.getAndroidpicture());
		xmppMessage.setMaplongitude(message.getMaplongitude());
		xmppMessage.setMapLatitude(message.getMapLatitude());
		xmppMessage.setAndroidvoice(message.getAndroidvoice());
		xmppMessage.setDuration(message.getDuration());
		xmppMessage.setSuccessed(message.getSuccessed());
		xmppMessage.setMsendtype(message.getSendType());
		xmppMessage.setmReqGroupNode(message.getmReqGroupNode());
		xmppMessage.setType(Message.Type.chat);
		xmppMessage.setAndroidvideo(message.getAndroidvideo());
		xmppMessage.setIsreqjoinrefuse(message.getIsreqjoinrefuse());
		xmppMessage.setIsleavegroup(message.getIsleavegroup());
		xmppMessage.setLocation(message.getLocation());

		if (message.GetFileNode() == null) {
			try {
				adaptee.sendMessage(xmppMessage);
			} catch (XMPPException e) {
				LogUtils.i(e);
			}
		}
	}

	/**
	 * Builds a groupchat packet with fewer fields than sendPlainMessage (no thread, subject,
	 * coordinates or video) and a fixed rtf value. The file-node and error handling match
	 * sendPlainMessage.
	 */
	private void sendGroupMessage(final ChatMessage message) {
		MutilMessage xmppMessage = new MutilMessage();
		xmppMessage.setType(Message.Type.groupchat);
		xmppMessage.setTo(message.getTo());
		xmppMessage.setAndroidpicture(message.getAndroidpicture());
		xmppMessage.setMultiAndroidvoice(message.getAndroidvoice());
		xmppMessage.setDuration(message.getDuration());
		xmppMessage.setSuccessed(message.getSuccessed());
		xmppMessage.setBody(message.getBody());
		xmppMessage.setUID(message.getmUID());
		xmppMessage.setRtf("宋体,9,0,0,0,0");
		xmppMessage.setSenderJID(message.getSenderJID());
		xmppMessage.setMsendtype(message.getSendType());
		xmppMessage.setLocation(message.getLocation());

		if (message.GetFileNode() == null) {
			try {
				adaptee.sendMessage(xmppMessage);
			} catch (XMPPException e) {
				LogUtils.i(e);
			}
		}
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public void setOpen(boolean open) {
		this.open = open;
	}

	@Override
	public void sendMessage(ChatMessage chatMsg) {
		// A message that already carries a success id returns here and is neither sent nor stored.
		if (!TextUtils.isEmpty(chatMsg.getSuccessed()))
			return;
		// A message with no body and no file node skips splitting and sending, and is stored with
		// no sub-messages.
		if (!TextUtils.isEmpty(chatMsg.getBody())
				|| chatMsg.GetFileNode() != null) {

			List<SubMessage> listMsg = SubMessageBuilder.Trans2SubMessage(chatMsg);

			// Reads the first entry, so Trans2SubMessage must return at least one. When that entry
			// has type 2, nothing goes over XMPP here; the message is only split and stored.
			if (listMsg.get(0).msgType != 2) {
				// type 300 is a group chat
				switch (chatMsg.getType()) {
				case 300:
					this.sendGroupMessage(chatMsg);
					break;
				default:
					this.sendPlainMessage(chatMsg);
					break;
				}
			}


			for (int i = 0; i < listMsg.size(); i++) {
				SubMessage sbmsg = listMsg.get(i);

				// Every sub-message is marked direction 0. In a group chat (type 300), type 2
				// entries get protocol "ftp" and transferState 0, and all other entries get
				// "http".
				switch (chatMsg.getType()) {
				case 300:
					if (sbmsg.msgType == 2) {
						sbmsg.direction = 0;
						sbmsg.protocol = "ftp";
						sbmsg.transferState = 0;
						chatMsg.AddSubMessage(sbmsg);
					} else {
						sbmsg.direction = 0;
						sbmsg.protocol = "http";
						chatMsg.AddSubMessage(sbmsg);
					}
					break;
				default:
					sbmsg.direction = 0;
					sbmsg.protocol = "http";
					chatMsg.AddSubMessage(sbmsg);
					break;
				}

			}
		}
		this.messages.add(chatMsg);
	}

	/**
	 * A copy taken under the list's lock, so a reader never iterates while a message is added.
	 */
	@Override
	public List<ChatMessage> getMessages() {
		return Collections.unmodifiableList(new ArrayList<ChatMessage>(this.messages));
	}

	/**
	 * Records an incoming message: its sub-messages are marked direction 1, and type 1
	 * sub-messages are reset to status 0. Removing the oldest entries while there are 50 or more
	 * (sent messages are appended without this) leaves 50 entries after each incoming message.
	 */
	public void addMessage(ChatMessage chatMsg) {
		while (this.messages.size() >= 50) {
			this.messages.remove(0);
		}

		List<SubMessage> listMsg = SubMessageBuilder
				.Trans2SubMessage(chatMsg);

		for (int i = 0; i < listMsg.size(); i++) {
			SubMessage sbmsg = listMsg.get(i);
			sbmsg.direction = 1;
			chatMsg.AddSubMessage(sbmsg);
			
			if (sbmsg.msgType == 1) {
				sbmsg.status = 0;
			}
		}
		this.messages.add(chatMsg);
	}

	@Override
	public void addMessageListener(ChatListener listener) {
		if (listener != null) {
			this.listeners.register(listener);
		}
	}

	@Override
	public void removeMessageListener(ChatListener listener) {
		if (listener != null) {
			this.listeners.unregister(listener);
		}
	}

	@Override
	public Participant getParticipant() {
		return this.participant;
	}

	/**
	 * Cancels every queued Volley request tagged with this session, which includes the downloads
	 * processMessage starts.
	 */
	public void cancelRequest() {
		VolleyHelper.getRequestQueue().cancelAll(this);
	}

	/**
	 * One instance serves as both the error listener and the success listener for a download.
	 * Errors are only logged. Success posts an EmptyModel on the default EventBus, which carries
	 * no data and only signals that a file arrived.
	 */
	private class DownloadCallback implements Response.ErrorListener, Response.Listener<String> {

		@Override
		public void onErrorResponse(VolleyError error) {
			LogUtils.e(error);
		}

		@Override
		public void onResponse(String response) {
			EventBus.getDefault().post(new EmptyModel());
		}
	}

	private class MessageListener implements
			org.jivesoftware.smackx.ChatStateListener {

		/**
		 * Handles three kinds of incoming packet. A file-node message is stored and broadcast. A
		 * message with a success id only triggers a media download and is neither stored nor
		 * broadcast. A text message is stored and broadcast unless it is the fixed group-file
		 * notice; a typing notice is only broadcast.
		 */
		@Override
		public void processMessage(org.jivesoftware.smack.Chat chat,
				org.jivesoftware.smack.packet.Message msg) {

			ChatMessage chatMsg = new ChatMessage(msg);
			String successId = chatMsg.getSuccessed();

			if (chatMsg.GetFileNode() != null) {
				addMessage(chatMsg);

				// A RemoteException breaks out of the loop, so listeners after the failing one
				// miss this message. finishBroadcast still runs.
				int count = ChatSession.this.listeners.beginBroadcast();

				for (int i = 0; i < count; i++) {
					try {
						ChatListener l = ChatSession.this.listeners
								.getBroadcastItem(i);

						if (l != null) {
							l.processMessage(ChatSession.this, chatMsg);
						}
					} catch (RemoteException re) {
						LogUtils.e(
								"Error while diffusing message to listener",
								re);
						break;
					}
				}
				ChatSession.this.listeners.finishBroadcast();
			} else {
				if (!TextUtils.isEmpty(successId)) {
					File file = null;
					String url = null;

					File baseDir = null;

					// A picture name takes precedence over a voice name when both are set. With
					// neither set, file stays null and nothing is downloaded.
					if (!TextUtils.isEmpty(chatMsg.getAndroidpicture())) {
						baseDir = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.images), "");
						// The name comes from the incoming packet and may contain separators or
						// "..". The isWithin check below drops any target that resolves outside
						// baseDir.
						file = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.images), chatMsg.getAndroidpicture());
						url = ServerUrlBuilder.getServerImageURL(chatMsg.getAndroidpicture());
					} else if (!TextUtils.isEmpty(chatMsg.getAndroidvoice())) {
						baseDir = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.audios), "");
						file = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.audios), chatMsg.getAndroidvoice());
						url = ServerUrlBuilder.getServerAudioURL(chatMsg.getAndroidvoice());
					}

					if (file != null && !isWithin(baseDir, file)) {
						LogUtils.e("Ignoring download outside cache folder");
						file = null;
					}

					// An existing file is not fetched again. The tag set here is what lets
					// cancelRequest abort this download.
					if (file != null && !file.exists()) {
						DownloadCallback callback = new DownloadCallback();
						DownloadRequest request = new DownloadRequest(url, file.getPath(), callback, callback);
						request.setTag(ChatSession.this);
						VolleyHelper.getRequestQueue().add(request);
					}
				} else if (!TextUtils.isEmpty(chatMsg.getBody()) || "1".equals(chatMsg.getIscomposing())) {
					
					if ("您收到了群发文件，请注意接收。".equalsIgnoreCase(chatMsg.getBody())) {
						return;
					}
					
					// a typing notice only goes to the open window
					if (!"1".equals(chatMsg.getIscomposing()))
						addMessage(chatMsg);

					// Same broadcast loop as the file-node branch, and it also stops at the first
					// RemoteException.
					int count = ChatSession.this.listeners.beginBroadcast();

					for (int i = 0; i < count; i++) {
						try {
							ChatListener l = ChatSession.this.listeners
									.getBroadcastItem(i);

							if (l != null) {
								l.processMessage(ChatSession.this, chatMsg);
							}
						} catch (RemoteException re) {
							LogUtils.e(
									"Error while diffusing message to listener",
									re);
							break;
						}
					}
					ChatSession.this.listeners.finishBroadcast();
					LogUtils.d("微信Talk推送");
				}
			}
		}

		/**
		 * Stores the state name before broadcasting, so a listener that calls getState during the
		 * callback sees the new value. Unlike processMessage, this loop logs a RemoteException and
		 * goes on to the remaining listeners.
		 */
		@Override
		public void stateChanged(org.jivesoftware.smack.Chat chat, ChatState state) {
			ChatSession.this.state = state.name();
			int count = ChatSession.this.listeners.beginBroadcast();
			ChatListener l;

			for (int i = 0; i < count; i++) {
				l = ChatSession.this.listeners.getBroadcastItem(i);
				try {
					l.stateChanged(ChatSession.this);
				} catch (RemoteException e) {
					LogUtils.e(e.getMessage());
				}
			}
			ChatSession.this.listeners.finishBroadcast();
		}
	}

	public org.jivesoftware.smack.Chat getAdaptee() {
		return this.adaptee;
	}

	@Override
	public String getState() {
		return this.state;
	}

	@Override
	public String getsender() {
		return this.sender;
	}

	@Override
	public void setsender(String sender) {
		this.sender = sender;
	}

	@Override
	public void setState(String state) {
		this.state = state;
	}

}
