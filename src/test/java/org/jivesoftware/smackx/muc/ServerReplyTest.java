/*
 * Feeds server replies to PacketParserUtils.parseIQ, each inside an iq of type result. Each test
 * checks that the query's namespace picks the project's IQ class and that its extra attributes and
 * children are read. A reply parsed as some other class fails the test at the cast.
 */
package org.jivesoftware.smackx.muc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;

import org.jivesoftware.smack.packet.AccessPacket;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.packet.GroupInfo;
import org.jivesoftware.smackx.packet.GroupMemberList;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/** The server's replies to the company's queries, read as the connection reads them. */
public class ServerReplyTest {

	private static IQ read(String xml) throws Exception {
		XmlPullParser parser = new MXParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		// The wrapper supplies the iq element the parser expects; next moves the parser onto it
		// before parseIQ, which is given no connection.
		parser.setInput(new StringReader("<iq type='result' id='q1'>" + xml + "</iq>"));
		parser.next();
		return PacketParserUtils.parseIQ(parser, null);
	}

	@Test
	public void roomItemsKeepTheirExtraAttributes() throws Exception {
		MultiUserChat.Rooms reply = (MultiUserChat.Rooms) read(
				"<query xmlns='http://jabber.org/protocol/muc#rooms'>"
				+ "<item jid='r1@conference.d' name='研发' conferencetype='1' subject='周会' owner='alice@d'>"
				+ "<admin>bob@d</admin><admin>carol@d</admin></item>"
				+ "<item jid='r2@conference.d' name='午饭' conferencetype='0' owner='bob@d'/></query>");

		// The second room has no subject and no admin children, yet it still counts and keeps its
		// own conferencetype.
		assertEquals(2, reply.rooms.size());
		HostedRoom room = reply.rooms.get(0);
		assertEquals("r1@conference.d", room.getJid());
		assertEquals("研发", room.getName());
		assertEquals("1", room.getConferencetype());
		assertEquals("周会", room.getSubject());
		assertEquals("alice@d", room.getOwner());
		// Admin children are gathered in document order into one list per room.
		assertEquals(Arrays.asList("bob@d", "carol@d"), room.getAdminlist());
		assertEquals("0", reply.rooms.get(1).getConferencetype());
	}

	@Test
	public void membersInfoAndAccessRepliesAreRead() throws Exception {
		GroupMemberList members = (GroupMemberList) read("<query xmlns='http://jabber.org/protocol/muc#user'>"
				+ "<item affiliation='owner' jid='alice@d' realname='Alice'/><item affiliation='member' jid='bob@d'/></query>");
		assertEquals(2, members.getMembers().size());
		assertEquals("owner", members.getMembers().get(0).getAffiliation());
		// A member's jid is what getName gives back, and realname is kept in its own field.
		assertEquals("alice@d", members.getMembers().get(0).getName());
		assertEquals("Alice", members.getMembers().get(0).getRealname());

		GroupInfo info = (GroupInfo) read("<query xmlns='http://jabber.org/protocol/muc#info'>"
				+ "<name>研发</name><createdate>2024-05-01 09:30:00</createdate></query>");
		assertEquals("研发", info.getName());
		// The creation date comes back as the same text, not parsed into a time.
		assertEquals("2024-05-01 09:30:00", info.getCreatedate());

		AccessPacket.AccessInfo access = ((AccessPacket) read("<query xmlns='jabber:iq:access:auth'>"
				+ "<JID>alice@d</JID><PID>7</PID><IsAdmin>true</IsAdmin><Password>pw</Password></query>"))
				.getMAccessInfo();
		assertEquals("alice@d", access.getMJID());
		assertEquals("7", access.getMPID());
		// The IsAdmin text true becomes a boolean, while PID stays the string 7.
		assertTrue(access.isMIsAdmin());
		assertEquals("pw", access.getPassword());
	}
}
