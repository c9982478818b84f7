package org.jivesoftware.smackx.muc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.GroupInfo;
import org.jivesoftware.smackx.packet.GroupMember;
import org.jivesoftware.smackx.packet.GroupMemberList;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.xmlpull.v1.XmlPullParser;

/**
 * A room of the company's conference service and the queries about rooms that its server answers:
 * the rooms of the user or a page of a search, a room's info and members, accepting a member and
 * destroying a room (README, "XMPP additions").
 */
public class MultiUserChat {

	/** Namespace of the room-list query. */
	public static final String ROOMS = "http://jabber.org/protocol/muc#rooms";
	/** Namespace of the room-info query. */
	public static final String INFO = "http://jabber.org/protocol/muc#info";

	private final Connection connection;
	private final String room;

	public MultiUserChat(Connection connection, String room) {
		this.connection = connection;
		// Only this instance lowercases the room; the static methods send the room as given.
		this.room = room.toLowerCase();
	}

	/**
	 * Rooms of the service. With start, end and search all null: the rooms the user belongs to; else
	 * rows start to end (from 1) of the rooms whose name contains the search text.
	 */
	public static Collection<HostedRoom> getHostedRooms(Connection connection, String service,
			String start, String end, String search) throws XMPPException {
		final StringBuilder query = new StringBuilder("<query xmlns=\"").append(ROOMS).append('"');
		// A null value writes no attribute, so with all three null the query asks for the user's
		// own rooms.
		attribute(query, "start", start);
		attribute(query, "end", end);
		attribute(query, "search", search);
		query.append("/>");
		// The Provider returns a Rooms for replies in the ROOMS namespace; a reply of any other
		// class fails this cast.
		return ((Rooms) ask(connection, get(service, query.toString()))).rooms;
	}

	/** The room's name, subject, description, introduction and creation date. */
	public static GroupInfo getGroupInfo(Connection connection, String room) throws XMPPException {
		return (GroupInfo) ask(connection, get(room, "<query xmlns=\"" + INFO + "\"/>"));
	}

	/** The room's owners, admins and members. */
	public static GroupMemberList getGroupMember(Connection connection, String room)
			throws XMPPException {
		GroupMember request = new GroupMember();
		request.setTo(room);
		// The Provider reads any reply outside the ROOMS namespace as a GroupMemberList.
		return (GroupMemberList) ask(connection, request);
	}

	public static RoomInfo getRoomInfo(Connection connection, String room) throws XMPPException {
		return new RoomInfo(ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo(room));
	}

	/** Gives the user the affiliation (e.g. "member") in the room: a join request accepted. */
	public void acceptReqJoin(String user, String affiliation, String room) throws XMPPException {
		MUCAdmin request = new MUCAdmin();
		request.setTo(room);
		request.setType(IQ.Type.SET);
		MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
		item.setJid(user);
		request.addItem(item);
		ask(connection, request);
	}

	/** Destroys this room, giving the reason to its occupants. */
	public void destroy(String reason) throws XMPPException {
		MUCOwner request = new MUCOwner();
		request.setTo(room);
		request.setType(IQ.Type.SET);
		MUCOwner.Destroy destroy = new MUCOwner.Destroy();
		destroy.setReason(reason);
		request.setDestroy(destroy);
		ask(connection, request);
	}

	private static void attribute(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
		}
	}

	private static IQ get(String to, final String child) {
		// Carries the given child element as it is; the type stays the IQ default.
		IQ request = new IQ() {
			public String getChildElementXML() {
				return child;
			}
		};
		request.setTo(to);
		return request;
	}

	/** Sends the request and returns the reply; a missing or error reply throws. */
	private static IQ ask(Connection connection, IQ request) throws XMPPException {
		// The collector is made before sending so that a fast reply cannot be missed.
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		connection.sendPacket(request);
		// Waits at most the configured reply timeout; null means no reply came.
		IQ answer = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Cancelled before any throw, so no collector stays registered.
		collector.cancel();
		if (answer == null) {
			throw new XMPPException("No response from server.");
		} else if (answer.getType() == IQ.Type.ERROR) {
			throw new XMPPException(answer.getError());
		}
		return answer;
	}

	/** The reply to a room-list query. */
	public static class Rooms extends IQ {
		/**
		 * Kept in the order the server sent them.
		 */
		final List<HostedRoom> rooms = new ArrayList<HostedRoom>();

		public String getChildElementXML() {
			return null;
		}
	}

	/**
	 * Reads the replies of the company's server: the room list ({@code <item jid name conferencetype
	 * subject owner><admin>jid</admin></item>}), the members ({@code <item affiliation jid
	 * realname/>}).
	 */
	public static class Provider implements IQProvider {

		public IQ parseIQ(XmlPullParser parser) throws Exception {
			// Read at the query element before moving on; it decides whether the reply is a room
			// list or a member list.
			String namespace = parser.getNamespace();
			Rooms rooms = new Rooms();
			GroupMemberList members = new GroupMemberList();
			HostedRoom room = null;
			// Depth of the query element; the loop ends at its end tag.
			int depth = parser.getDepth();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
					// Both results are filled as items arrive; only the one that matches the
					// namespace is returned.
					return ROOMS.equals(namespace) ? rooms : members;
				} else if (event != XmlPullParser.START_TAG) {
					continue;
				}
				// An admin belongs to the room of the latest item; an admin before any room item
				// is dropped. nextText moves on to the admin's end tag.
				if ("admin".equals(parser.getName()) && room != null) {
					room.getAdminlist().add(parser.nextText());
				} else if ("item".equals(parser.getName()) && ROOMS.equals(namespace)) {
					room = new HostedRoom(parser.getAttributeValue("", "jid"),
							parser.getAttributeValue("", "name"));
					room.setConferencetype(parser.getAttributeValue("", "conferencetype"));
					room.setSubject(parser.getAttributeValue("", "subject"));
					room.setOwner(parser.getAttributeValue("", "owner"));
					rooms.rooms.add(room);
				} else if ("item".equals(parser.getName())) {
					GroupMemberList.Member member = new GroupMemberList.Member();
					member.setAffiliation(parser.getAttributeValue("", "affiliation"));
					// The member's JID is kept through setName.
					member.setName(parser.getAttributeValue("", "jid"));
					member.setRealname(parser.getAttributeValue("", "realname"));
					members.addItem(member);
				}
			}
		}
	}
}
