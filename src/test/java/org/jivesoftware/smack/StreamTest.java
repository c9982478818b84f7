/*
 * Runs a one-connection XMPP server on a loopback socket in a second thread and drives a real
 * XMPPConnection against it. The server sends a stream header, records the raw text of the first
 * message the client sends, and answers with an extmsg. The test checks that the message went out
 * as groupchat and that a listener filtered to Extmsg got the parsed reply. The received queue
 * carries the server's text, or its exception, back to the test thread.
 */
package org.jivesoftware.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Extmsg;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MutilMessage;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;

/** A connection to a server on this machine that answers a group message with an extmsg. */
public class StreamTest {

	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	/** Opens the stream, reads up to the first message, then sends an extmsg. */
	private void serve(ServerSocket server) {
		try (Socket socket = server.accept()) {
			Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			// The empty features element offers no TLS or login step, in line with the client's
			// security mode being disabled.
			out.write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
					+ "xmlns:stream='http://etherx.jabber.org/streams' id='s1' from='d' version='1.0'>"
					+ "<stream:features/>");
			out.flush();
			StringBuilder text = new StringBuilder();
			char[] buf = new char[1024];
			// Reads until the text holds a closing message tag or the client's stream ends; if the
			// stream ends first, indexOf gives -1, substring throws, and the exception text is
			// queued instead.
			for (int n; text.indexOf("</message>") < 0 && (n = in.read(buf)) > 0;) {
				text.append(buf, 0, n);
			}
			received.add(text.substring(text.indexOf("<message")));
			out.write("<extmsg id='n1' to='alice@d' from='d' protocolid='3' needreply='1'>"
					+ "<msg textid='t9' count='2'/><swh_title>通知</swh_title></extmsg>");
			out.flush();
			// Keeps the socket open while the client reads the extmsg; the loop ends when
			// disconnect closes the client's side.
			while (in.read(buf) > 0) {
				// until the client closes its stream
			}
		} catch (Exception ex) {
			received.add(ex.toString());
		}
	}

	@Test
	public void groupMessageGoesOutAsGroupchatAndExtmsgReachesListener() throws Exception {
		// Port 0 lets the system pick a free port, which is read back with getLocalPort; a backlog
		// of 1 is enough for the single client.
		try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> serve(server)).start();
			ConnectionConfiguration config = new ConnectionConfiguration(
					InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort(), "d");
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setReconnectionAllowed(false);
			XMPPConnection connection = new XMPPConnection(config);
			connection.connect();
			final BlockingQueue<Packet> packets = new LinkedBlockingQueue<Packet>();
			// The listener is added before the message is sent, so the server's reply cannot
			// arrive unheard.
			connection.addPacketListener(packets::add, new PacketTypeFilter(Extmsg.class));

			MutilMessage message = new MutilMessage();
			message.setType(Message.Type.groupchat);
			message.setBody("hi");
			connection.getChatManager().createChat("r@conference.d", null).sendMessage(message);

			String sent = received.poll(10, TimeUnit.SECONDS);
			assertTrue(sent, sent.contains("to=\"r@conference.d\" type=\"groupchat\""));
			Extmsg extmsg = (Extmsg) packets.poll(10, TimeUnit.SECONDS);
			assertEquals("3", extmsg.getProtocolid());
			assertEquals("1", extmsg.getNeedreply());
			assertEquals("t9", extmsg.getTextid());
			assertEquals("2", extmsg.getCount());
			assertEquals("通知", extmsg.getSwh_title());
			connection.disconnect();
		}
	}
}
