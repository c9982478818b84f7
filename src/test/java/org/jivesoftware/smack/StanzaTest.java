/*
 * Writes the project's message, presence, extmsg and room stanzas with toXML and reads them back
 * through PacketReader, to check which fields survive the trip and what the reader fills in when
 * the XML leaves a field out. Each read starts from a parser made by the parser helper, which is
 * already on the stanza's opening tag.
 */
package org.jivesoftware.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.jivesoftware.smack.packet.EnterPresence;
import org.jivesoftware.smack.packet.Extmsg;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MutilMessage;
import org.jivesoftware.smack.util.FileNode;
import org.jivesoftware.smack.util.ReqGroup;
import org.jivesoftware.smackx.packet.CreateGroup;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/** The company's fields of messages and presences, written and read back as the reader reads them. */
public class StanzaTest {

	/**
	 * Namespace processing is on, and next moves past the start of the document to the first start
	 * tag, so each PacketReader call is handed a parser on the stanza's opening element.
	 */
	static XmlPullParser parser(String xml) throws Exception {
		XmlPullParser parser = new MXParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));
		parser.next();
		return parser;
	}

	private static FileNode fileNode() {
		FileNode node = new FileNode();
		node.setFileName("report.pdf");
		node.setFileSize(2048);
		node.setServerDir("/3f2a");
		return node;
	}

	@Test
	public void oneToOneMessageComesBackWithItsFields() throws Exception {
		Message sent = new Message("bob@d", Message.Type.chat);
		sent.setUID("u1");
		// The body mixes Chinese text with angle brackets, so it must be escaped on writing and
		// unescaped on reading for the round trip to match.
		sent.setBody("申请加入 <1>");
		sent.setSuccessed("success");
		sent.setAndroidpicture("p.jpg");
		sent.setAndroidvoice("v.mp3");
		sent.setDuration(5);
		sent.setLocation("120.1,30.2");
		sent.setIscomposing("1");
		FileNode node = fileNode();
		node.setOfflineFullPath("http://h/f/report.pdf");
		node.setOfflinefileType("http");
		sent.SetFileNode(node);
		ReqGroup group = new ReqGroup();
		group.setGroupjid("r@conference.d");
		group.setGroupname("研发");
		sent.setmReqGroupNode(group);

		Message read = PacketReader.parseMessage(parser(sent.toXML()));

		// Comparing the two serialised forms checks every written field at once: any field that
		// the reader drops or alters makes the second toXML differ.
		assertEquals(sent.toXML(), read.toXML());
		assertEquals(Message.Type.chat, read.getType());
		assertEquals("success", read.getMessageSuccessed(null).getSuccessed());
		assertEquals(Integer.valueOf(5), read.getDuration());
		assertEquals(2048, read.GetFileNode().getFileSize());
		assertEquals("http", read.GetFileNode().getOfflinefileType());
		assertEquals("研发", read.getmReqGroupNode().getGroupname());
	}

	@Test
	public void groupMessageComesBackWithItsFields() throws Exception {
		MutilMessage sent = new MutilMessage();
		sent.setType(Message.Type.groupchat);
		sent.setTo("r@conference.d");
		sent.setSenderJID("alice@d");
		sent.setUID("u2");
		sent.setBody("hi");
		sent.setAndroidpicture("p.jpg");
		// The group message's voice is set with its own setter, but it comes back through
		// getAndroidvoice on the parsed Message.
		sent.setMultiAndroidvoice("v.mp3");
		sent.setDuration(7);
		sent.setLocation("120.1,30.2");
		sent.SetFileNode(fileNode());

		Message read = PacketReader.parseMessage(parser(sent.toXML()));

		assertEquals(Message.Type.groupchat, read.getType());
		assertEquals("alice@d", read.getSenderJID());
		assertEquals("u2", read.getUID());
		assertEquals("hi", read.getBody());
		assertEquals("p.jpg", read.getAndroidpicture());
		assertEquals("v.mp3", read.getAndroidvoice());
		assertEquals(Integer.valueOf(7), read.getDuration());
		assertEquals("120.1,30.2", read.getLocation());
		assertEquals("/3f2a", read.GetFileNode().getServerDir());
		assertEquals("report.pdf", read.GetFileNode().getFileName());
		assertEquals(2048, read.GetFileNode().getFileSize());
		// No offline type was set on this file node, yet it reads back as ftp, unlike the
		// one-to-one case, where http was set and kept.
		assertEquals("ftp", read.GetFileNode().getOfflinefileType());
	}

	@Test
	public void plainMessageReadsWithTheDefaults() throws Exception {
		// A message with none of the project's fields: the reader leaves the flags at 0, the texts
		// at empty strings, and the file node and location at null.
		Message read = PacketReader.parseMessage(parser(
				"<message xmlns='jabber:client' type='chat' from='bob@d/x'><body>hi</body>"
						+ "<active xmlns='http://jabber.org/protocol/chatstates'/></message>"));

		assertEquals("hi", read.getBody());
		assertEquals("0", read.getIscomposing());
		assertEquals("0", read.getIsreqjoinrefuse());
		assertEquals("0", read.getIsaddnewmember());
		assertEquals("", read.getNoticetype());
		assertEquals("", read.getAndroidpicture());
		assertTrue(read.getsuccesseds().isEmpty());
		assertNull(read.GetFileNode());
		assertNull(read.getLocation());
		// A child element in another namespace is kept as an extension and is found by that
		// namespace.
		assertEquals("active", read.getExtension("http://jabber.org/protocol/chatstates").getElementName());
	}

	@Test
	public void presenceKeepsItsCtype() throws Exception {
		assertEquals("enter", PacketReader.parsePresence(parser(
				"<presence ctype='enter' from='r@conference.d/bob'><x xmlns='http://jabber.org/protocol/muc#user'/></presence>"))
				.getCtype());
		// A presence without ctype gives an empty string, not null.
		assertEquals("", PacketReader.parsePresence(parser("<presence from='bob@d/x'/>")).getCtype());
	}

	@Test
	public void extmsgComesBackWithItsCount() throws Exception {
		Extmsg sent = new Extmsg();
		sent.setTo("alice@d");
		sent.setProtocolid("3");
		sent.setNeedreply("0");
		sent.setTextid("t9");
		sent.setCount("2");

		Extmsg read = PacketReader.parseExtmsg(parser(sent.toXML()));

		assertEquals("t9", read.getTextid());
		assertEquals("2", read.getCount());
		assertEquals("0", read.getNeedreply());
	}

	/** What creating a room sends, with the fields a caller did not set left out. */
	@Test
	public void roomCreationStanzasLeaveOutWhatIsNotSet() throws Exception {
		EnterPresence enter = new EnterPresence();
		enter.setTo("r@conference.d");
		enter.setCtype("enter");
		assertEquals("r@conference.d", PacketReader.parsePresence(parser(enter.toXML())).getTo());

		CreateGroup form = new CreateGroup();
		form.setRoomname("研发");
		form.setPersistent("1");
		String xml = form.getChildElementXML();
		// Fields that were never set must be left out rather than written as the text null; the
		// XML itself is the failure message.
		assertFalse(xml, xml.contains(">null<"));
	}
}
