/*
 * Part of the stand-in for the company's servers (stubs/server; see ServerStandIn): its XMPP side, Apache Vysper
 * on 127.0.0.1 with the company's users. Standard XMPP (TLS, SASL, roster, subscriptions, presence, one-to-one
 * messages) is Vysper's own. Added here: the maker's access-auth query (also before SASL), vCards made from the
 * company's data whose updates are merged into the stored card, offline messages kept with their delay, a record
 * of every chat message for the roaming history, the users' presences, rooms (Rooms) and <extmsg> notices.
 * A user who binds a session gets the stream error conflict on the user's older sessions, and the console
 * sends friend requests as a user through Vysper's subscription handling. A friend request waits apart from the
 * user's roster until it is approved.
 */
package standin;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLFragment;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.core.base.handler.MessageHandler;
import org.apache.vysper.xmpp.modules.core.bind.handler.BindIQHandler;
import org.apache.vysper.xmpp.modules.core.im.handler.PresenceSubscriptionHandler;
import org.apache.vysper.xmpp.modules.core.im.handler.PresenceHandler;
import org.apache.vysper.xmpp.modules.extension.xep0077_inbandreg.InBandRegistrationHandler;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.AbstractOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.Roster;
import org.apache.vysper.xmpp.modules.roster.RosterException;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.ProtocolException;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainer;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainerImpl;
import org.apache.vysper.xmpp.protocol.ResponseWriter;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaHandler;
import org.apache.vysper.xmpp.protocol.StreamErrorCondition;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.PresenceStanza;
import org.apache.vysper.xmpp.stanza.PresenceStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

public class XmppPart {

	static final String ACCESS = "jabber:iq:access:auth";
	static final String VCARD = "vcard-temp";

	final Company company;
	private final int port;
	private XMPPServer server;
	ServerRuntimeContext context;
	final Rooms rooms;
	private final Offline offline = new Offline();
	private final Map<String, Boolean> uids = new ConcurrentHashMap<>();
	private final Map<String, List<Stanza>> pendingNotices = new ConcurrentHashMap<>();

	XmppPart(Company company, int port) {
		this.company = company;
		this.port = port;
		this.rooms = new Rooms(this);
	}

	void start() throws Exception {
		File keystore = new File(company.workDir, "xmpp.jks");
		if (!keystore.exists()) {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
					"-validity", "3650", "-alias", "standin", "-dname", "CN=" + company.domain,
					"-keystore", keystore.getPath(), "-storetype", "JKS", "-storepass", "standin", "-keypass", "standin")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (p.waitFor() != 0)
				throw new IllegalStateException("keytool failed");
		}
		MemoryStorageProviderRegistry storage = new MemoryStorageProviderRegistry();
		storage.add(offline);
		AccountManagement accounts = (AccountManagement) storage.retrieve(AccountManagement.class);
		for (Company.User u : company.users.values())
			accounts.addUser(EntityImpl.parse(u.jid), u.password);
		server = new XMPPServer(company.domain);
		server.setStorageProviderRegistry(storage);
		server.setTLSCertificateInfo(keystore, "standin");
		server.addEndpoint(new LocalEndpoint(port));
		server.start();
		context = server.getServerRuntimeContext();
		// our handlers come before Vysper's own (its service discovery would take the room queries)
		Field f = context.getClass().getDeclaredField("stanzaHandlerLookup");
		f.setAccessible(true);
		Object lookup = f.get(context);
		Field d = lookup.getClass().getSuperclass().getDeclaredField("namespaceDictionaries");
		d.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<HandlerDictionary> dictionaries = (List<HandlerDictionary>) d.get(lookup);
		dictionaries.add(0, new Dictionary());
		// a client's stanzas are handled in turn, as they come: Vysper's pool handles them at once, and its note that
		// the stream header is out can then come late, so the reply to the client's next stanza went as a second header
		Field processor = context.getClass().getDeclaredField("stanzaProcessor");
		processor.setAccessible(true);
		processor.set(context, new ProtocolWorker());
	}

	void stop() {
		if (server != null)
			server.stop();
	}

	// ---- delivery

	/** Writes a stanza to every session of a user; a message to a user who is offline is kept for later. */
	void deliver(String jid, Stanza stanza) {
		List<SessionContext> sessions = sessions(jid);
		for (SessionContext s : sessions)
			s.getResponseWriter().write(stanza);
		if (sessions.isEmpty() && stanza.getName().equals("message"))
			offline.storeStanza(stanza);
	}

	List<SessionContext> sessions(String jid) {
		if (context == null)
			return new ArrayList<>();
		Entity e = EntityImpl.parseUnchecked(jid);
		return e.isResourceSet() ? sessionOf(e) : context.getResourceRegistry().getSessions(e);
	}

	private List<SessionContext> sessionOf(Entity full) {
		List<SessionContext> list = new ArrayList<>();
		SessionContext s = context.getResourceRegistry().getSessionContext(full.getResource());
		if (s != null)
			list.add(s);
		return list;
	}

	boolean online(String jid) {
		return !sessions(jid).isEmpty();
	}

	/** The full JID of the user of a session. */
	String fullJid(SessionContext session) {
		String resource = context.getResourceRegistry().getUniqueResourceForSession(session);
		Entity bare = session.getInitiatingEntity();
		return bare == null ? null : bare.getFullQualifiedName() + (resource == null ? "" : "/" + resource);
	}

	/** Sends the maker's <extmsg> notice to every session of a user; one who is offline gets it at the next presence. */
	void extmsg(String jid, String protocolId, String textId, String event, String title, String content, String url) {
		StanzaBuilder b = new StanzaBuilder("extmsg", "jabber:client");
		b.addAttribute("id", "ext" + textId).addAttribute("to", jid).addAttribute("from", company.domain)
				.addAttribute("protocolid", protocolId).addAttribute("needreply", "0");
		b.startInnerElement("msg", "jabber:client").addAttribute("textid", textId).addAttribute("count", "1").endInnerElement();
		String[][] fields = { { "swh_title", title }, { "swh_content", content }, { "swh_username", company.orgName },
				{ "swh_url", url }, { "swh_roomid", "" }, { "swh_event", event }, { "swh_appJid", company.domain } };
		for (String[] field : fields)
			b.startInnerElement(field[0], "jabber:client").addText(field[1]).endInnerElement();
		List<SessionContext> sessions = sessions(jid);
		for (SessionContext s : sessions)
			s.getResponseWriter().write(b.build());
		if (sessions.isEmpty())
			pendingNotices.computeIfAbsent(jid, k -> new ArrayList<>()).add(b.build());
	}

	/** A friend request (presence subscribe) from one user to another, as Vysper handles the sender's own. */
	void subscribe(String from, String to) {
		Stanza request = new StanzaBuilder("presence", "jabber:client").addAttribute("from", from).addAttribute("to", to)
				.addAttribute("type", "subscribe").build();
		List<SessionContext> own = sessions(from);
		new Subscriptions().request(new PresenceStanza(request), own.isEmpty() ? null : own.get(0));
	}

	private class Subscriptions extends PresenceSubscriptionHandler {
		void request(PresenceStanza request, SessionContext session) {
			try {
				handleOutboundSubscriptionRequest(request, context, session, context.getResourceRegistry(),
						(RosterManager) context.getStorageProvider(RosterManager.class));
			} catch (NullPointerException senderOffline) {
				// the request is kept and relayed; Vysper's last step, the roster push to the sender's sessions, finds none
			}
		}

		/** The refusal of a request that waits apart from the roster goes on to the requester (Vysper's own stops there). */
		void refuse(SessionContext session, Entity requester) {
			relayStanza(requester, buildPresenceStanza(session.getInitiatingEntity().getBareJID(), requester,
					PresenceStanzaType.UNSUBSCRIBED, null), session);
		}
	}

	/** Whether the user's roster holds the contact; with drop, the contact is taken out of it first (Vysper's own
	 * removeContact leaves the roster as it is). */
	private boolean inRoster(Entity user, Entity contact, boolean drop) {
		try {
			Roster roster = ((RosterManager) context.getStorageProvider(RosterManager.class)).retrieve(user.getBareJID());
			for (Iterator<RosterItem> items = roster.iterator(); drop && items.hasNext();)
				if (items.next().getJid().getBareJID().equals(contact.getBareJID()))
					items.remove();
			return roster.getEntry(contact.getBareJID()) != null;
		} catch (RosterException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- the record of messages, for the roaming history and the console

	/** Keeps a chat message (once per UID) with the code the roaming history gives it. */
	void record(String from, String to, String room, XMLElement message) {
		String uid = field(message, "UID");
		if (uid == null || uid.isEmpty() || uids.putIfAbsent(uid, true) != null)
			return;
		String body = text(message, "body");
		String voice = first(field(message, "androidvoice"), field(message, "voice"));
		String url = first(field(message, "offlineFullPath"));
		boolean http = url != null && !"ftp".equals(field(message, "offlinefiletype"));
		String dir = http ? url : first(field(message, "offlinedir"));
		Company.Stored s = new Company.Stored();
		if (dir != null) {
			String name = first(field(message, "roomofflinefilename"), field(message, "fileName"), body);
			String size = first(field(message, "offlinefilesize"), field(message, "fileSize"), "0");
			s.code = 9;
			s.text = "file*" + (http ? "http" : "ftp") + "*" + dir + "*" + name + "*" + size;
		} else if (voice != null) {
			s.code = 3;
			s.text = voice;
		} else if (body == null || body.isEmpty()) {
			uids.remove(uid);
			return;
		} else if (body.equals("^SOS")) {
			s.code = 5;
			s.text = body;
		} else if (field(message, "location") != null) {
			s.code = 8;
			s.text = body;
		} else {
			s.code = 1;
			s.text = body;
		}
		s.uuid = uid;
		s.from = Company.bare(from);
		s.to = Company.bare(to);
		s.room = room;
		s.date = Company.now();
		company.history.add(s);
	}

	/** The message as the company's server relays it: named after its sender (a user) or its room. */
	static Stanza named(Stanza message, String name) {
		List<Attribute> attributes = new ArrayList<>();
		attributes.add(new Attribute("name", name));
		return StanzaBuilder.createClone(message, true, attributes).build();
	}

	/** An attribute or a child element's text of that name (any case). */
	static String field(XMLElement e, String name) {
		for (Attribute a : e.getAttributes())
			if (a.getName().equalsIgnoreCase(name))
				return a.getValue();
		for (XMLElement c : e.getInnerElements())
			if (c.getName().equalsIgnoreCase(name))
				return text(c, null);
		return null;
	}

	static String text(XMLElement e, String child) {
		if (child != null) {
			List<XMLElement> list = e.getInnerElementsNamed(child);
			if (list.isEmpty())
				return null;
			e = list.get(0);
		}
		StringBuilder sb = new StringBuilder();
		for (XMLText t : e.getInnerTexts())
			sb.append(t.getText());
		return sb.toString();
	}

	private static String first(String... values) {
		for (String v : values)
			if (v != null && !v.isEmpty() && !v.equals("null"))
				return v;
		return null;
	}

	// ---- vCards

	XMLElement vcard(String bareJid) {
		return (XMLElement) company.vcards.computeIfAbsent(bareJid, jid -> {
			Company.User u = company.byJid(jid);
			StanzaBuilder b = new StanzaBuilder("vCard", VCARD);
			if (u != null) {
				String dept = "";
				for (Company.Dept d : company.depts)
					if (d.id.equals(u.dept))
						dept = d.name;
				b.startInnerElement("FN", VCARD).addText(u.name).endInnerElement();
				b.startInnerElement("N", VCARD).startInnerElement("GIVEN", VCARD).addText(u.name).endInnerElement().endInnerElement();
				b.startInnerElement("NICKNAME", VCARD).addText(u.name).endInnerElement();
				b.startInnerElement("USERNAME", VCARD).addText(u.login).endInnerElement();
				b.startInnerElement("ORG", VCARD).startInnerElement("ORGNAME", VCARD).addText(company.orgName).endInnerElement()
						.startInnerElement("ORGUNIT", VCARD).addText(dept).endInnerElement().endInnerElement();
				b.startInnerElement("TITLE", VCARD).addText(u.title).endInnerElement();
				b.startInnerElement("GENDER", VCARD).addText("1".equals(u.sex) ? "男" : "2".equals(u.sex) ? "女" : u.sex).endInnerElement();
				b.startInnerElement("ADR", VCARD).startInnerElement("WORK", VCARD).endInnerElement()
						.startInnerElement("REGION", VCARD).addText(u.region).endInnerElement()
						.startInnerElement("LOCALITY", VCARD).addText(u.locality).endInnerElement().endInnerElement();
				b.startInnerElement("JABBERID", VCARD).addText(u.jid).endInnerElement();
			}
			return b.build();
		});
	}

	/** Replaces each child of the stored card by the child of that name in the update, keeps the others. */
	void mergeVcard(String bareJid, XMLElement update) {
		List<XMLFragment> merged = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (XMLElement c : update.getInnerElements())
			names.add(c.getName());
		for (XMLElement c : vcard(bareJid).getInnerElements())
			if (!names.contains(c.getName()))
				merged.add(c);
		merged.addAll(update.getInnerElements());
		company.vcards.put(bareJid, new XMLElement(VCARD, "vCard", null, new ArrayList<Attribute>(), merged));
	}

	// ---- handlers

	private class Dictionary implements HandlerDictionary {
		final StanzaHandler access = new AccessHandler(), vcard = new VcardHandler(), message = new Relay(new MessageHandler()),
				presence = new Relay(new PresenceHandler()), bind = new Bind();

		/**
		 * A handler passed here is dropped, and get answers only from the fixed set above, unlike
		 * Vysper's own dictionaries, which keep each registered handler for their lookups.
		 */
		public void register(StanzaHandler handler) {
		}

		public void seal() {
		}

		public StanzaHandler get(Stanza stanza) {
			String to = stanza.getAttributeValue("to");
			String inner = stanza.getFirstInnerElement() == null ? null : stanza.getFirstInnerElement().getNamespaceURI();
			if (stanza.getName().equals("iq") && ACCESS.equals(inner))
				return access;
			if (to != null && EntityImpl.parseUnchecked(to).getDomain().equals(company.conference())
					|| stanza.getName().equals("iq") && Rooms.COUNT.equals(inner))
				return rooms;
			if (stanza.getName().equals("iq") && VCARD.equals(inner))
				return vcard;
			if (stanza.getName().equals("iq") && Bind.NAMESPACE.equals(inner))
				return bind;
			if (stanza.getName().equals("message"))
				return message;
			if (stanza.getName().equals("presence"))
				return presence;
			return null;
		}
	}

	/** A handler that the dictionary chose for the stanza. */
	abstract static class Handler implements StanzaHandler {
		public String getName() {
			return getClass().getSimpleName();
		}

		public boolean verify(Stanza stanza) {
			return true;
		}

		public boolean isSessionRequired() {
			return true;
		}
	}

	/** Vysper's own message and presence handling, after noting what passes. */
	private class Relay implements StanzaHandler {
		private final StanzaHandler vysper;

		Relay(StanzaHandler vysper) {
			this.vysper = vysper;
		}

		public String getName() {
			return vysper.getName();
		}

		public boolean verify(Stanza stanza) {
			return vysper.verify(stanza);
		}

		public boolean isSessionRequired() {
			return vysper.isSessionRequired();
		}

		public ResponseStanzaContainer execute(Stanza stanza, ServerRuntimeContext ctx, boolean outbound, SessionContext session,
				SessionStateHolder state) throws ProtocolException {
			if (outbound && session != null && session.getInitiatingEntity() != null) {
				String from = fullJid(session);
				String to = stanza.getAttributeValue("to");
				String type = stanza.getAttributeValue("type");
				if (stanza.getName().equals("message") && to != null && !"error".equals(type)) {
					record(from, to, null, stanza);
					stanza = named(stanza, company.nameOf(from));
				} else if (stanza.getName().equals("presence") && to == null) {
					String bare = Company.bare(from);
					if ("unavailable".equals(type))
						company.presences.remove(bare);
					else if (type == null)
						company.presences.put(bare, "away".equals(text(stanza, "show")) || "xa".equals(text(stanza, "show"))
								|| "dnd".equals(text(stanza, "show")) ? "away" : "available");
				}
			}
			// a friend request waits apart from the user's roster (RFC 6121 3.1.3): only its approval puts the requester there
			String kind = stanza.getName().equals("presence") ? stanza.getAttributeValue("type") : null;
			boolean request = !outbound && "subscribe".equals(kind) && !inRoster(stanza.getTo(), stanza.getFrom(), false);
			if (outbound && "unsubscribed".equals(kind) && !inRoster(session.getInitiatingEntity(), stanza.getTo(), false))
				new Subscriptions().refuse(session, stanza.getTo().getBareJID());
			ResponseStanzaContainer response = vysper.execute(stanza, ctx, outbound, session, state);
			if (request)
				inRoster(stanza.getTo(), stanza.getFrom(), true);
			if (outbound && stanza.getName().equals("presence") && stanza.getAttributeValue("to") == null
					&& stanza.getAttributeValue("type") == null && session.getInitiatingEntity() != null) {
				List<Stanza> notices = pendingNotices.remove(session.getInitiatingEntity().getFullQualifiedName());
				if (notices != null)
					for (Stanza notice : notices)
						session.getResponseWriter().write(notice);
			}
			return response;
		}
	}

	/**
	 * Vysper's resource binding, after sending the user's older sessions the stream error conflict (without a text:
	 * Smack takes the error's last child for its condition). The client then closes its stream, which ends the
	 * session; closing it here as well could drop the error still queued behind TLS.
	 */
	private static class Bind extends BindIQHandler {
		static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-bind";

		@Override
		protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext ctx, SessionContext session) {
			for (SessionContext older : ctx.getResourceRegistry().getSessions(session.getInitiatingEntity()))
				if (older != session)
					ResponseWriter.writeResponse(older, ServerErrorResponses.getStreamError(StreamErrorCondition.CONFLICT,
							older.getXMLLang(), null, null));
			return super.handleSet(stanza, ctx, session);
		}
	}

	/** The maker's access-auth query: checks the login and answers with the account; allowed before SASL. */
	private class AccessHandler extends InBandRegistrationHandler {
		@Override
		public boolean verify(Stanza stanza) {
			return stanza.getFirstInnerElement() != null && ACCESS.equals(stanza.getFirstInnerElement().getNamespaceURI());
		}

		@Override
		public ResponseStanzaContainer execute(Stanza stanza, ServerRuntimeContext ctx, boolean outbound, SessionContext session,
				SessionStateHolder state) {
			XMLElement query = stanza.getFirstInnerElement();
			Company.User u = company.byLogin(text(query, "username"));
			String digest = text(query, "digest");
			String sessionId = text(query, "Session_ID");
			if (sessionId == null)
				sessionId = "";
			boolean ok = u != null && digest != null && (digest.equalsIgnoreCase(hex("MD5", sessionId + u.password))
					|| digest.equalsIgnoreCase(hex("SHA-1", sessionId + u.password)));
			StanzaBuilder b = StanzaBuilder.createIQStanza(null, null, IQStanzaType.RESULT, stanza.getAttributeValue("id"));
			b.startInnerElement("query", ACCESS);
			if (!ok) {
				b.startInnerElement("ErrorInfo", ACCESS).addText(u == null ? "Unknown user" : "Wrong password").endInnerElement();
			} else {
				String id = String.valueOf(new ArrayList<>(company.users.keySet()).indexOf(u.login) + 1);
				String[][] fields = { { "UserID", id }, { "PID", id }, { "UserName", u.name }, { "JID", u.jid },
						{ "AccountName", u.login }, { "AccountID", id }, { "Host", company.domain }, { "Domain", company.domain },
						{ "Code_Type", "0" }, { "IsAdmin", "false" }, { "Password", u.password }, { "AssistantURL", "" },
						{ "HasAdvert", "0" }, { "PushOrgState", "0" } };
				for (String[] f : fields)
					b.startInnerElement(f[0], ACCESS).addText(f[1]).endInnerElement();
			}
			b.endInnerElement();
			return new ResponseStanzaContainerImpl(b.build());
		}
	}

	/** vcard-temp: a get answers the stored card (made from the company's data at first); a set merges. */
	private class VcardHandler extends Handler {

		public ResponseStanzaContainer execute(Stanza stanza, ServerRuntimeContext ctx, boolean outbound, SessionContext session,
				SessionStateHolder state) {
			String me = fullJid(session);
			String to = stanza.getAttributeValue("to");
			String type = stanza.getAttributeValue("type");
			if ("set".equals(type)) {
				mergeVcard(Company.bare(me), stanza.getFirstInnerElement());
				return new ResponseStanzaContainerImpl(StanzaBuilder.createIQStanza(null, EntityImpl.parseUnchecked(me),
						IQStanzaType.RESULT, stanza.getAttributeValue("id")).build());
			}
			if (!"get".equals(type))
				return null;
			String target = to == null ? Company.bare(me) : Company.bare(to);
			StanzaBuilder b = StanzaBuilder.createIQStanza(to == null ? null : EntityImpl.parseUnchecked(target),
					EntityImpl.parseUnchecked(me), IQStanzaType.RESULT, stanza.getAttributeValue("id"));
			b.addPreparedElement(vcard(target));
			return new ResponseStanzaContainerImpl(b.build());
		}
	}

	/** Offline messages, handed out at the user's next presence with a urn:xmpp:delay stamp. */
	private class Offline extends AbstractOfflineStorageProvider {
		private final Map<String, List<Stanza>> kept = new ConcurrentHashMap<>();

		@Override
		protected void storeStanza(Stanza stanza) {
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			iso.setTimeZone(TimeZone.getTimeZone("UTC"));
			StanzaBuilder b = StanzaBuilder.createClone(stanza, true, null);
			String body = text(stanza, "body");
			if (body != null && stanza.getInnerElementsNamed("body").isEmpty())
				b.startInnerElement("body", "jabber:client").addText(body).endInnerElement();
			String stamp = iso.format(new Date());
			b.startInnerElement("delay", "urn:xmpp:delay").addAttribute("from", company.domain)
					.addAttribute("stamp", stamp).endInnerElement();
			b.startInnerElement("delaytime", "jabber:client").addText(stamp).endInnerElement();
			kept.computeIfAbsent(stanza.getTo().getBareJID().getFullQualifiedName(), k -> new ArrayList<>()).add(b.build());
		}

		public Collection<Stanza> getStanzasForBareJID(String bareJID) {
			List<Stanza> list = kept.remove(bareJID);
			return list == null ? new ArrayList<Stanza>() : list;
		}
	}

	/** Vysper's TCP endpoint, on 127.0.0.1 only. */
	private static class LocalEndpoint implements Endpoint {
		private final int port;
		private ServerRuntimeContext context;
		private NioSocketAcceptor acceptor;

		LocalEndpoint(int port) {
			this.port = port;
		}

		public void setServerRuntimeContext(ServerRuntimeContext context) {
			this.context = context;
		}

		public void start() throws java.io.IOException {
			acceptor = new NioSocketAcceptor();
			DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
			chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
			acceptor.setFilterChainBuilder(chain);
			XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter();
			adapter.setServerRuntimeContext(context);
			acceptor.setHandler(adapter);
			acceptor.setReuseAddress(true);
			acceptor.bind(new InetSocketAddress("127.0.0.1", port));
		}

		/** Drops the connections at once: MINA would otherwise wait for every client to close its stream. */
		public void stop() {
			acceptor.setCloseOnDeactivation(false);
			for (IoSession session : acceptor.getManagedSessions().values())
				session.closeNow();
			acceptor.unbind();
			acceptor.dispose(false);
		}
	}

	static String hex(String algorithm, String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
