package org.jivesoftware.smackx.muc;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Arrays;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/** The server's room list, read as the connection reads it. */
public class HostedRoomReplyTest {

	@Test
	public void roomItemsKeepTheirExtraAttributes() throws Exception {
		XmlPullParser parser = new MXParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader("<iq type='result' id='q1' from='conference.d'>"
				+ "<query xmlns='http://jabber.org/protocol/muc#rooms'>"
				+ "<item jid='r1@conference.d' name='研发' conferencetype='1' subject='周会' owner='alice@d'>"
				+ "<admin>bob@d</admin><admin>carol@d</admin></item>"
				+ "<item jid='r2@conference.d' name='午饭' conferencetype='0' owner='bob@d'/>"
				+ "</query></iq>"));
		parser.next();

		MultiUserChat.Rooms reply = (MultiUserChat.Rooms) PacketParserUtils.parseIQ(parser, null);

		assertEquals(2, reply.rooms.size());
		HostedRoom room = reply.rooms.get(0);
		assertEquals("r1@conference.d", room.getJid());
		assertEquals("研发", room.getName());
		assertEquals("1", room.getConferencetype());
		assertEquals("周会", room.getSubject());
		assertEquals("alice@d", room.getOwner());
		assertEquals(Arrays.asList("bob@d", "carol@d"), room.getAdminlist());
		assertEquals("0", reply.rooms.get(1).getConferencetype());
	}
}
