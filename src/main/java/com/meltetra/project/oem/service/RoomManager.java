/*
 * Manages group rooms for one Smack connection behind the MultiUserChatManager binder interface.
 * getJoinedRooms, getJoinedRoom and getRooms fetch hosted rooms from the server and rebuild the
 * shared hostedRooms cache, adding full and abbreviated pinyin for each room name. GetRoomByJid
 * and SearchItems read only that cache, so they find nothing until a fetch has filled it. Other
 * methods wrap single MultiUserChat requests and log failures instead of throwing. Group messages
 * and "enter" presences go straight out on the connection, and receivePresence routes incoming
 * "enter" presences to the listener set by setMultiListener.
 */
package com.meltetra.project.oem.service;

import android.content.Context;
import android.os.RemoteCallbackList;

import com.apkfuns.logutils.LogUtils;
import com.meltetra.project.oem.ChatCreationListener;
import com.meltetra.project.oem.MultiUserChatManager;
import com.meltetra.project.oem.utils.PinYinFormatter;
import com.meltetra.project.oem.utils.SearchItemInfo;
import com.meltetra.project.oem.utils.UuidUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.EnterPresence;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MutilMessage;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.collections.ReferenceMap;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.GroupInfo;
import org.jivesoftware.smackx.packet.GroupMemberList;

public class RoomManager extends MultiUserChatManager.Stub {

	public class PacketMessageListener implements com.meltetra.project.oem.service.MessageListener {

		@Override
		public void processMessage(
				org.jivesoftware.smack.Chat chat,
				Message message) {
			message.getName();
		}

	}
	private boolean enterReceived;

	private Map<String, org.jivesoftware.smack.Chat> chatsByJid = new ReferenceMap<String, org.jivesoftware.smack.Chat>(
			0, 2);
	private Map<String, org.jivesoftware.smack.Chat> chatsByName = new ReferenceMap<String, org.jivesoftware.smack.Chat>(
			0, 2);
	private Set<org.jivesoftware.smack.ChatManagerListener> chatListeners = new CopyOnWriteArraySet<org.jivesoftware.smack.ChatManagerListener>();
	private final RemoteCallbackList<ChatCreationListener> creationListeners = new RemoteCallbackList<ChatCreationListener>();
	public final Map<String, ChatSession> sessionsByJid = new HashMap<String, ChatSession>();
	/**
	 * Read by receivePresence at the moment it registers with the connection.
	 */
	private PacketListener multiListener;
	private org.jivesoftware.smack.Connection connection;
	/**
	 * Cleared and refilled by the three fetch methods, and read by GetRoomByJid and SearchItems.
	 * getRooms returns this same list, so callers see later rebuilds.
	 */
	List<HostedRoom> hostedRooms = new ArrayList<HostedRoom>();

	private PacketMessageListener packetHandler = new PacketMessageListener();

	private static long lastTimestamp = 0;
	private static String randomPrefix = StringUtils
			.randomString(5);
	/**
	 * Set only by getRooms, after its first fetch attempt, whether or not that attempt succeeded.
	 */
	private boolean roomsLoaded = false;
	private Map<org.jivesoftware.smack.PacketInterceptor, PacketFilter> presenceListeners = new WeakHashMap<org.jivesoftware.smack.PacketInterceptor, PacketFilter>();;
	private Context context;

	public RoomManager(org.jivesoftware.smack.Connection connection, Context context) {
		this.connection = connection;
		this.context = context;
	}

	/**
	 * Scans the cache linearly with a case-insensitive jid match. Returns null when the room is
	 * not cached.
	 */
	public HostedRoom GetRoomByJid(String strGroupJID) {
		int count = this.hostedRooms.size();

		for (int i = 0; i < count; i++) {
			HostedRoom room = this.hostedRooms.get(i);
			if (room.getJid().equalsIgnoreCase(strGroupJID)) {
				return room;
			}
		}
		return null;
	}

	/**
	 * Appends a Type 2 entry for each cached room whose name, pinyin or short pinyin contains the
	 * text as a case-sensitive substring. For example, "zs" matches a room whose short pinyin
	 * contains "zs". Entries keep cache order, and the list is not cleared first.
	 */
	public void SearchItems(List<SearchItemInfo> listSearchItems,
			String strSearchText) {
		int count = this.hostedRooms.size();

		for (int i = 0; i < count; i++) {
			HostedRoom room = this.hostedRooms.get(i);
			boolean containsCheck = false;

			String strRoomName = room.getName();
			String strRoomJID = room.getJid();
			String strRoomPinYin = room.getmPinyin();
			String strRoomPinYinShort = room.getmPinyinShort();

			if (strRoomName.contains(strSearchText)
					|| strRoomPinYin.contains(strSearchText)
					|| strRoomPinYinShort.contains(strSearchText)) {
				containsCheck = true;
			}

			if (containsCheck) {
				SearchItemInfo info = new SearchItemInfo();
				info.strDisplay = strRoomName;
				info.strJID = strRoomJID;
				// 2 marks a group entry
				info.Type = 2;
				info.strParentName = "";
				listSearchItems.add(info);
			}
		}
	}

	@Override
	public List<String> getJoinedRooms(String user, boolean forceRefresh) {
		List<String> joinedRooms = new ArrayList<String>();

		if (forceRefresh) {
			try {
				Collection<HostedRoom> rms = MultiUserChat.getHostedRooms(
						connection, user, null, null, null);
				String roomName = null;
				String strPinYin = null;
				this.hostedRooms.clear();

				for (HostedRoom hr : rms) {
					roomName = hr.getName();
					joinedRooms.add(roomName);
					try {
						strPinYin = PinYinFormatter
								.formatToPinYin(roomName);
						String strAbbr = PinYinFormatter
								.formatAbbrToPinYin(roomName);
						hr.setmPinyin(strPinYin);
						hr.setmPinyinShort(strAbbr);
					} catch (BadHanyuPinyinOutputFormatCombination e) {
						e.printStackTrace();
					} finally {
						// The room is cached even when pinyin conversion throws. It then lacks the
						// pinyin this call would have set, which affects later searches.
						this.hostedRooms.add(hr);
					}
				}
			} catch (XMPPException ex) {
				ex.printStackTrace();
			}
		} else {
			for (int i = 0; i < this.hostedRooms.size(); i++) {
				HostedRoom hr = this.hostedRooms.get(i);
				joinedRooms.add(hr.getName());
			}
		}
		return joinedRooms;
	}

	@Override
	public void addChatCreationListener(ChatCreationListener listener) {
		if (listener != null) {
			this.creationListeners.register(listener);
		}
	}

	/**
	 * The set ignores a listener that is already present, and iterating over it stays valid while
	 * listeners are added or removed.
	 */
	public void addChatListener(org.jivesoftware.smack.ChatManagerListener listener) {
		this.chatListeners.add(listener);
	}

	// 管理员接受成员加入

	public void changeAffiliationByAdmin(String jid, String affiliation,
			String roomJid) {
		// Builds the MultiUserChat from the room's jid. Failures are only logged, so the caller
		// gets no signal.
		MultiUserChat mc = new MultiUserChat(connection, roomJid);
		try {
			mc.acceptReqJoin(jid, affiliation, roomJid);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The same name serves as the room address and as the argument to destroy. A failure is only
	 * logged.
	 */
	public void destroygroup(String roomname) {
		MultiUserChat multiUserChat = new MultiUserChat(connection, roomname);
		try {
			multiUserChat.destroy(roomname);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	public List<HostedRoom> getAllRooms() {
		return null;
	}

	/**
	 * Returns null when the request fails.
	 */
	public GroupInfo getGroupInfo(String mucJid) {
		GroupInfo info = null;
		try {
			info = MultiUserChat.getGroupInfo(connection, mucJid);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Returns null when the request fails.
	 */
	public GroupMemberList getGroupMember(String mucJid) {
		GroupMemberList members = null;
		try {
			members = MultiUserChat.getGroupMember(connection, mucJid);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return members;
	}

	/**
	 * Performs the same fetch and cache rebuild as getJoinedRooms with a refresh, but returns the
	 * server collection itself. When that collection is null, the cache keeps its old contents and
	 * null is returned.
	 */
	public Collection<HostedRoom> getJoinedRoom(String user) {
		Collection<HostedRoom> rms = null;
		try {
			rms = MultiUserChat.getHostedRooms(connection, user, null, null,
					null);
			if (rms != null) {
				String roomName = null;
				String strPinYin = null;
				this.hostedRooms.clear();

				for (HostedRoom hr : rms) {

					try {
						roomName = hr.getName();
						strPinYin = PinYinFormatter
								.formatToPinYin(roomName);
						String strAbbr = PinYinFormatter
								.formatAbbrToPinYin(roomName);
						hr.setmPinyin(strPinYin);
						hr.setmPinyinShort(strAbbr);
					} catch (BadHanyuPinyinOutputFormatCombination e) {
						e.printStackTrace();
					} finally {
						this.hostedRooms.add(hr);
					}
				}
			}
		} catch (XMPPException ex) {
			ex.printStackTrace();
		}
		return rms;
	}

	/**
	 * Returns null when the request fails.
	 */
	public RoomInfo getRoomInfo(String jid) {
		RoomInfo info = null;
		try {
			info = MultiUserChat.getRoomInfo(connection, jid);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Fetches only on forceRefresh or before the first load, using the hostname from UuidUtils and
	 * the given filters. With cacheConferenceTypes, the UuidUtils conference-type map is emptied
	 * and refilled, keyed by room jid, in step with the cache.
	 */
	public List<HostedRoom> getRooms(boolean forceRefresh,
			boolean cacheConferenceTypes, String roomname, String natural,
			String group) {
		if (forceRefresh || !this.roomsLoaded) {
			try {
				String hostname = UuidUtils.getHostname();
				Collection<HostedRoom> rms = MultiUserChat.getHostedRooms(
						connection, hostname, roomname, natural, group);
				if (rms != null) {
					Iterator<HostedRoom> it = rms.iterator();
					this.hostedRooms.clear();
					if (cacheConferenceTypes) {
						UuidUtils.cleanConferenceTypeMap();
					}
					while (it.hasNext()) {
						HostedRoom hr = it.next();
						if (cacheConferenceTypes) {
							UuidUtils.putConferenceTypeMap(hr.getJid(), hr);
						}
						try {
							String roomName = hr.getName();

							String strPinYin = PinYinFormatter
									.formatToPinYin(roomName);
							String strAbbr = PinYinFormatter
									.formatAbbrToPinYin(roomName);
							hr.setmPinyin(strPinYin);
							hr.setmPinyinShort(strAbbr);
						} catch (BadHanyuPinyinOutputFormatCombination e) {
							e.printStackTrace();
						} finally {
							this.hostedRooms.add(hr);
						}

					}
				}
			} catch (XMPPException e) {
				LogUtils.e(e);
			}

			// Set even after an XMPPException, so a failed first load is not retried until a call
			// passes forceRefresh.
			this.roomsLoaded = true;
		}
		return this.hostedRooms;
	}

	@Override
	public void removeChatCreationListener(ChatCreationListener listener) {
		if (listener != null) {
			this.creationListeners.unregister(listener);
		}
	}

	public void removeChatListener(org.jivesoftware.smack.ChatManagerListener listener) {
		this.chatListeners.remove(listener);
	}

	/**
	 * Routes presences whose ctype is "enter" to the listener given to setMultiListener, so that
	 * setter must run first. Each matching packet also sets enterReceived.
	 */
	@Override
	public void receivePresence() {
		// enterReceived is set inside accept whenever the filter sees a matching packet, and
		// nothing here resets it.
		PacketFilter filter = new PacketFilter() {

			@Override
			public boolean accept(Packet packet) {
				if (packet instanceof Presence) {
					Presence presence = (Presence) packet;

					if (presence.getCtype().equals("enter")) {
						enterReceived = true;
						return enterReceived;
					} else {
						return false;
					}

				} else {
					return false;
				}

			}
		};
		// The listener reference is read now, so a later setMultiListener call does not change
		// this registration.
		connection.addPacketListener(multiListener, filter);
	}

	//发送群消息
	@Override
	public void sendMessage(String to, String senderjid, String mUID,
			String msg, String rtf) {
		MutilMessage mMessage = new MutilMessage();
		mMessage.setSenderJID(senderjid);
		mMessage.setUID(mUID);
		mMessage.setTo(to);
		mMessage.setType(Message.Type.fromString("groupchat"));
		mMessage.setBody(msg);
		mMessage.setRtf(rtf);
		// Without a connection, the message is dropped silently.
		if (this.connection != null) {
			this.connection.sendPacket(mMessage);
		}
	}

	@Override
	public void sendPresence(String to, String Rjid) {

		EnterPresence presence = new EnterPresence();
		// This ctype is the value the receivePresence filter matches.
		presence.setCtype("enter");
		presence.setRjid(Rjid);
		presence.setTo(to);
		connection.sendPacket(presence);

	}

	public void setMultiListener(PacketListener mListener) {
		this.multiListener = mListener;
	}
}
