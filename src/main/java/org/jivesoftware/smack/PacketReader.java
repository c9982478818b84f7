/*
 * Runs a daemon thread that pulls XML events from the connection's reader and handles each
 * top-level element, either as a stanza or as a step of stream negotiation (TLS, SASL,
 * compression). Each packet goes to the collectors on the reader thread, in the order it was read,
 * and then to the listeners on a single-thread executor. startup blocks on a one-permit semaphore
 * until readStreamHeader or parseFeatures releases it. After TLS, SASL success or compression, the
 * server begins a new stream, so the parser is rebuilt.
 */
package org.jivesoftware.smack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Extmsg;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the stanzas an XMPPConnection receives and hands them to its collectors and listeners.
 * Besides what Smack reads, it keeps the company's own fields of messages (Message), the ctype of
 * presences, and reads the top-level {@code <extmsg>} stanza into an Extmsg.
 */
class PacketReader {

	private final XMPPConnection connection;
	/**
	 * parsePackets stops once the thread it was given is no longer this one, so calling init again
	 * leaves an older reader to exit.
	 */
	private Thread readerThread;
	private ExecutorService listenerExecutor;
	private XmlPullParser parser;
	/**
	 * Volatile because other threads set it while the reader thread polls it in its loop.
	 */
	private volatile boolean done;
	/**
	 * Written by the reader thread and read by startup once the semaphore lets it go on.
	 */
	private String connectionID;
	private Semaphore connectionSemaphore;

	protected PacketReader(XMPPConnection connection) {
		this.connection = connection;
		init();
	}

	protected void init() {
		done = false;
		connectionID = null;
		// The thread passes itself in, so the loop can tell whether it has been replaced.
		readerThread = new Thread() {
			public void run() {
				parsePackets(this);
			}
		};
		readerThread.setName("Smack Packet Reader (" + connection.connectionCounterValue + ")");
		readerThread.setDaemon(true);
		// A single thread hands packets to listeners one at a time and in the order they were
		// read, so a slow listener never stalls reading.
		listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable,
						"Smack Listener Processor (" + connection.connectionCounterValue + ")");
				thread.setDaemon(true);
				return thread;
			}
		});
		// Must come after the threads are set up; binds a fresh parser to connection.reader.
		resetParser();
	}

	/** Starts reading and waits until the server has opened its stream (and sent its features). */
	public void startup() throws XMPPException {
		// A new semaphore for each startup, so a leftover release from an earlier connection can't
		// let this one through.
		connectionSemaphore = new Semaphore(1);
		readerThread.start();
		try {
			// Takes the only permit first, so the tryAcquire below blocks until the header or the
			// features release it, or until the timeout runs out; with a reply timeout of 5000 ms
			// it waits at most 15000 ms.
			connectionSemaphore.acquire();
			connectionSemaphore.tryAcquire(3L * SmackConfiguration.getPacketReplyTimeout(),
					TimeUnit.MILLISECONDS);
		} catch (InterruptedException ex) {
			// goes on to the check below
		}
		// Only a missing stream id counts as a failure: an id that came without features before
		// the timeout still lets startup go on.
		if (connectionID == null) {
			throw new XMPPException("Connection failed. No response from server.");
		}
		connection.connectionID = connectionID;
	}

	public void shutdown() {
		// connectionClosed is sent only if the reader is not already done, so it never follows
		// connectionClosedOnError from notifyConnectionError.
		if (!done) {
			for (ConnectionListener listener : connection.getConnectionListeners()) {
				try {
					listener.connectionClosed();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		done = true;
		// Tasks already submitted still run, but later submits are rejected.
		listenerExecutor.shutdown();
	}

	void cleanup() {
		connection.recvListeners.clear();
		connection.collectors.clear();
	}

	void notifyConnectionError(Exception error) {
		// Set first, so that the loop stops and a later shutdown() sends no connectionClosed on
		// top of the error.
		done = true;
		connection.shutdown(new Presence(Presence.Type.unavailable));
		error.printStackTrace();
		for (ConnectionListener listener : connection.getConnectionListeners()) {
			try {
				listener.connectionClosedOnError(error);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	protected void notifyReconnection() {
		for (ConnectionListener listener : connection.getConnectionListeners()) {
			try {
				listener.reconnectionSuccessful();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void resetParser() {
		try {
			parser = new MXParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// The new parser starts with no events read, so the next thing it expects is a stream
			// header.
			parser.setInput(connection.reader);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void parsePackets(Thread thread) {
		try {
			int event = parser.getEventType();
			// Ends on done, at the end of the document, or when a newer reader thread has taken
			// over.
			while (!done && event != XmlPullParser.END_DOCUMENT && thread == readerThread) {
				if (event == XmlPullParser.START_TAG) {
					// The handlers leave the parser on the element's end tag, and the next() below
					// moves past it.
					readElement(parser.getName());
				} else if (event == XmlPullParser.END_TAG && "stream".equals(parser.getName())) {
					// The server closed its stream.
					connection.disconnect();
				}
				event = parser.next();
			}
		} catch (Exception ex) {
			// Errors after done, for example a read failing on a socket that shutdown closed, are
			// not reported.
			if (!done) {
				notifyConnectionError(ex);
			}
		}
	}

	/** Reads one top-level element, the parser standing on its start tag. */
	private void readElement(String name) throws Exception {
		if ("message".equals(name)) {
			processPacket(parseMessage(parser));
		} else if ("iq".equals(name)) {
			processPacket(PacketParserUtils.parseIQ(parser, connection));
		} else if ("presence".equals(name)) {
			processPacket(parsePresence(parser));
		} else if ("extmsg".equals(name)) {
			processPacket(parseExtmsg(parser));
		} else if ("stream".equals(name)) {
			// A stream tag in any other namespace is ignored.
			if ("jabber:client".equals(parser.getNamespace(null))) {
				readStreamHeader();
			}
		} else if ("error".equals(name)) {
			// Thrown to parsePackets, which treats it as a connection error.
			throw new XMPPException(PacketParserUtils.parseStreamError(parser));
		} else if ("features".equals(name)) {
			parseFeatures(parser);
		} else if ("proceed".equals(name)) {
			connection.proceedTLSReceived();
			// The server starts a new stream over TLS, so the old parser's state must be dropped.
			resetParser();
		} else if ("failure".equals(name)) {
			String namespace = parser.getNamespace(null);
			if ("urn:ietf:params:xml:ns:xmpp-tls".equals(namespace)) {
				throw new Exception("TLS negotiation has failed");
			} else if ("http://jabber.org/protocol/compress".equals(namespace)) {
				connection.streamCompressionDenied();
			} else {
				// Any other namespace is taken as a SASL failure: collectors see it first, then
				// the authentication is told.
				SASLMechanism.Failure failure = PacketParserUtils.parseSASLFailure(parser);
				processPacket(failure);
				connection.getSASLAuthentication().authenticationFailed(failure.getCondition());
			}
		} else if ("challenge".equals(name)) {
			// The text is read before anyone is notified, so collectors and the authentication get
			// the same challenge string.
			String challenge = parser.nextText();
			processPacket(new SASLMechanism.Challenge(challenge));
			connection.getSASLAuthentication().challengeReceived(challenge);
		} else if ("success".equals(name)) {
			processPacket(new SASLMechanism.Success(parser.nextText()));
			// the stream starts again after authentication
			connection.packetWriter.openStream();
			// The writer opens the new stream first, then the parser is reset to read the server's
			// reply, and only then is authentication marked done.
			resetParser();
			connection.getSASLAuthentication().authenticated();
		} else if ("compressed".equals(name)) {
			connection.startStreamCompression();
			// The stream starts again through the compressed layer.
			resetParser();
		}
	}

	/** Takes the stream id (and the server's name); a pre-1.0 stream sends no features to wait for. */
	private void readStreamHeader() {
		// If there is no id attribute, nothing is released and startup times out.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if ("id".equals(parser.getAttributeName(i))) {
				connectionID = parser.getAttributeValue(i);
				// A "1.0" stream waits for parseFeatures to release; without the version
				// attribute, the release happens here.
				if (!"1.0".equals(parser.getAttributeValue("", "version"))) {
					connectionSemaphore.release();
				}
			} else if ("from".equals(parser.getAttributeName(i))) {
				connection.config.setServiceName(parser.getAttributeValue(i));
			}
		}
	}

	private void parseFeatures(XmlPullParser parser) throws Exception {
		// required only counts once the starttls element has been opened.
		boolean startTLS = false;
		boolean startTLSRequired = false;
		while (true) {
			int event = parser.next();
			String name = parser.getName();
			if (event == XmlPullParser.START_TAG) {
				if ("starttls".equals(name)) {
					startTLS = true;
				} else if ("mechanisms".equals(name)) {
					connection.getSASLAuthentication().setAvailableSASLMethods(
							PacketParserUtils.parseMechanisms(parser));
				} else if ("bind".equals(name)) {
					connection.getSASLAuthentication().bindingRequired();
				} else if ("session".equals(name)) {
					connection.getSASLAuthentication().sessionsSupported();
				} else if ("compression".equals(name)) {
					connection.setAvailableCompressionMethods(
							PacketParserUtils.parseCompressionMethods(parser));
				} else if ("register".equals(name)) {
					connection.getAccountManager().setSupportsAccountCreation(true);
				}
			} else if (event == XmlPullParser.END_TAG) {
				if ("starttls".equals(name)) {
					// Sent when starttls closes; since required sits inside it, the flag is
					// already known by then.
					connection.startTLSReceived(startTLSRequired);
				} else if ("required".equals(name) && startTLS) {
					startTLSRequired = true;
				} else if ("features".equals(name)) {
					break;
				}
			}
		}
		ConnectionConfiguration.SecurityMode mode = connection.getConfiguration().getSecurityMode();
		// A connection that is already secure passes even without a starttls offer.
		if (!connection.isSecureConnection() && !startTLS
				&& mode == ConnectionConfiguration.SecurityMode.required) {
			// Thrown up to parsePackets, which turns it into notifyConnectionError.
			throw new XMPPException("Server does not support security (TLS), "
					+ "but security required by connection configuration.",
					new XMPPError(XMPPError.Condition.forbidden));
		}
		// with TLS to come, the stream is open only once TLS is set up
		if (!startTLS || mode == ConnectionConfiguration.SecurityMode.disabled) {
			// With TLS enabled and offered, the release waits for the features of the stream that
			// is restarted over TLS.
			connectionSemaphore.release();
		}
	}

	private void processPacket(Packet packet) {
		if (packet == null) {
			// A null packet is dropped.
			return;
		}
		for (PacketCollector collector : connection.getPacketCollectors()) {
			// Collectors run right away on the reader thread, so a caller waiting on one sees the
			// reply before any listener does.
			collector.processPacket(packet);
		}
		listenerExecutor.submit(new Runnable() {
			public void run() {
				for (Connection.ListenerWrapper wrapper : connection.recvListeners.values()) {
					wrapper.notifyListener(packet);
				}
			}
		});
	}

	/**
	 * Reads a {@code <message>} with the company's attributes (SenderJID, UID, successed, name) and
	 * child elements (Message.setField) besides Smack's.
	 */
	static Message parseMessage(XmlPullParser parser) throws Exception {
		Message message = new Message();
		message.setPacketID(id(parser));
		message.setTo(parser.getAttributeValue("", "to"));
		message.setFrom(parser.getAttributeValue("", "from"));
		// A missing or unknown type becomes normal.
		message.setType(Message.Type.fromString(parser.getAttributeValue("", "type")));
		message.setLanguage(language(parser));
		message.setSenderJID(parser.getAttributeValue("", "SenderJID"));
		message.setUID(parser.getAttributeValue("", "UID"));
		message.setSuccessed(parser.getAttributeValue("", "successed"));
		message.setName(parser.getAttributeValue("", "name"));
		// The end tag of the message itself has the same depth as its start tag, so nested end
		// tags don't stop the loop.
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				return message;
			}
			// Text and the end tags of children are skipped.
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			String namespace = parser.getNamespace();
			if ("subject".equals(name)) {
				// A null language here resolves in addSubject to the message's own or default
				// language.
				String language = language(parser);
				message.addSubject(language, parser.nextText());
			} else if ("body".equals(name)) {
				String language = language(parser);
				message.addBody(language, parser.nextText());
			} else if ("thread".equals(name)) {
				message.setThread(parser.nextText());
			} else if ("error".equals(name)) {
				message.setError(PacketParserUtils.parseError(parser));
			} else if ("reqgroup".equals(name)) {
				// its children (groupjid, groupname) are read as fields by the next turns
			} else if (("jabber:client".equals(namespace) || namespace.length() == 0)
					&& Message.ELEMENTS.contains(name)) {
				// Also reached by reqgroup's groupjid and groupname, which setField puts into the
				// ReqGroup.
				message.setField(name, parser.nextText());
			} else {
				// Everything else, including known names in another namespace, becomes a packet
				// extension.
				message.addExtension(PacketParserUtils.parsePacketExtension(name, namespace, parser));
			}
		}
	}

	/** The stanza's id; a stanza without one keeps none (rather than getting a new one). */
	private static String id(XmlPullParser parser) {
		String id = parser.getAttributeValue("", "id");
		return id != null ? id : Packet.ID_NOT_AVAILABLE;
	}

	private static String language(XmlPullParser parser) {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			// With namespace processing on, xml:lang shows up as name "lang" with prefix "xml".
			if ("lang".equals(parser.getAttributeName(i))
					&& "xml".equals(parser.getAttributePrefix(i))) {
				return parser.getAttributeValue(i);
			}
		}
		return null;
	}

	/** Smack's presence with the ctype attribute, "" when there is none. */
	static Presence parsePresence(XmlPullParser parser) throws Exception {
		// Read first, because the attributes are no longer there once PacketParserUtils has moved
		// the parser past the start tag.
		String ctype = parser.getAttributeValue("", "ctype");
		Presence presence = PacketParserUtils.parsePresence(parser);
		presence.setCtype(ctype);
		return presence;
	}

	/**
	 * Reads {@code <extmsg id to from protocolid needreply><msg textid count/><swh_title>..</extmsg>}:
	 * the attributes, the msg element and the swh_ child elements.
	 */
	static Extmsg parseExtmsg(XmlPullParser parser) throws Exception {
		Extmsg extmsg = new Extmsg();
		// Like parseMessage, this stops at the end tag whose depth matches the start tag; unknown
		// children are skipped.
		extmsg.setPacketID(id(parser));
		extmsg.setTo(parser.getAttributeValue("", "to"));
		extmsg.setFrom(parser.getAttributeValue("", "from"));
		extmsg.setProtocolid(parser.getAttributeValue("", "protocolid"));
		extmsg.setNeedreply(parser.getAttributeValue("", "needreply"));
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				return extmsg;
			}
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("msg".equals(name)) {
				// msg carries only attributes; its text, if any, is not read.
				extmsg.setTextid(parser.getAttributeValue("", "textid"));
				extmsg.setCount(parser.getAttributeValue("", "count"));
			} else if ("swh_title".equals(name)) {
				extmsg.setSwh_title(parser.nextText());
			} else if ("swh_content".equals(name)) {
				extmsg.setSwh_content(parser.nextText());
			} else if ("swh_username".equals(name)) {
				extmsg.setSwh_username(parser.nextText());
			} else if ("swh_url".equals(name)) {
				extmsg.setSwh_url(parser.nextText());
			} else if ("swh_roomid".equals(name)) {
				extmsg.setSwh_roomid(parser.nextText());
			} else if ("swh_event".equals(name)) {
				extmsg.setSwh_event(parser.nextText());
			} else if ("swh_appJid".equals(name)) {
				extmsg.setSwh_appJid(parser.nextText());
			}
		}
	}
}
