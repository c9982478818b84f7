/*
 * Part of the stand-in for the company's servers (stubs/server; see ServerStandIn): the company's rooms (groups
 * and discussion groups) at conference.<domain>, with the maker's queries: hosted rooms with their conference
 * type, owner and admins (and the paged search), group info, members, quota, create with its form, invite,
 * accept a join request, leave, destroy, enter presences answered with ctype="enter", and group messages
 * (type chat or groupchat to the room) handed to every member as groupchat. The wire forms are in the README.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainer;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainerImpl;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xml.fragment.Attribute;

public class Rooms extends XmppPart.Handler {

	static final String MUC = "http://jabber.org/protocol/muc";
	static final String USER = MUC + "#user", OWNER = MUC + "#owner", ADMIN = MUC + "#admin", INFO = MUC + "#info",
			COUNT = MUC + "#count", ROOMS = MUC + "#rooms", ITEMS = "http://jabber.org/protocol/disco#items",
			DISCO_INFO = "http://jabber.org/protocol/disco#info";

	private final XmppPart xmpp;
	private final Company company;

	Rooms(XmppPart xmpp) {
		this.xmpp = xmpp;
		this.company = xmpp.company;
	}

	public ResponseStanzaContainer execute(Stanza stanza, ServerRuntimeContext ctx, boolean outbound, SessionContext session,
			SessionStateHolder state) {
		String me = xmpp.fullJid(session);
		if (!outbound || me == null)
			return null;
		String to = stanza.getAttributeValue("to");
		String roomJid = to == null ? null : Company.bare(to);
		Company.Room room = roomJid == null ? null : company.rooms.get(roomJid);
		Stanza reply;
		switch (stanza.getName()) {
		case "iq":
			reply = iq(stanza, me, roomJid, room);
			break;
		case "presence":
			reply = presence(stanza, me, roomJid, room, to);
			break;
		case "message":
			reply = message(stanza, me, room);
			break;
		default:
			reply = null;
		}
		return reply == null ? null : new ResponseStanzaContainerImpl(reply);
	}

	// ---- queries

	private Stanza iq(Stanza stanza, String me, String roomJid, Company.Room room) {
		String bare = Company.bare(me);
		XMLElement query = stanza.getFirstInnerElement();
		String ns = query == null ? "" : query.getNamespaceURI();
		String type = stanza.getAttributeValue("type");
		StanzaBuilder b = StanzaBuilder.createIQStanza(roomJid == null ? null : EntityImpl.parseUnchecked(roomJid),
				EntityImpl.parseUnchecked(me), IQStanzaType.RESULT, stanza.getAttributeValue("id"));
		if (ns.equals(COUNT)) {
			int owned = 0, discussions = 0;
			for (Company.Room r : company.rooms.values())
				if (bare.equals(r.owner)) {
					if ("1".equals(r.type))
						owned++;
					else
						discussions++;
				}
			b.startInnerElement("query", COUNT);
			String[][] counts = { { "ccur_room", "" + owned }, { "croom_max", company.quota[1] }, { "cuser_max", company.quota[2] },
					{ "dcur_room", "" + discussions }, { "droom_max", company.quota[3] }, { "duser_max", company.quota[4] } };
			for (String[] c : counts)
				b.startInnerElement(c[0], COUNT).addText(c[1]).endInnerElement();
			return b.endInnerElement().build();
		}
		if ((ns.equals(ROOMS) || ns.equals(ITEMS)) && room == null) {
			String search = query.getAttributeValue("search");
			List<Company.Room> found = new ArrayList<>();
			for (Company.Room r : company.rooms.values())
				if (search == null ? r.affiliation(bare) != null
						: (r.name + " " + r.subject).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))
					found.add(r);
			found.sort((x, y) -> x.name.compareTo(y.name));
			if (search != null) {
				int start = Math.max(1, Integer.parseInt(query.getAttributeValue("start")));
				int end = Math.min(found.size(), Integer.parseInt(query.getAttributeValue("end")));
				found = start > end ? new ArrayList<>() : new ArrayList<>(found.subList(start - 1, end));
			}
			b.startInnerElement("query", ns);
			for (Company.Room r : found) {
				b.startInnerElement("item", ns).addAttribute("jid", r.jid).addAttribute("name", r.name)
						.addAttribute("conferencetype", r.type).addAttribute("subject", r.subject)
						.addAttribute("owner", r.owner == null ? "" : r.owner);
				for (String a : r.admins)
					b.startInnerElement("admin", ns).addText(a).endInnerElement();
				b.endInnerElement();
			}
			return b.endInnerElement().build();
		}
		if (room == null)
			return error(stanza, me, "item-not-found");
		String affiliation = room.affiliation(bare);
		if (ns.equals(INFO) || ns.equals(DISCO_INFO)) {
			if (ns.equals(DISCO_INFO)) {
				b.startInnerElement("query", DISCO_INFO).startInnerElement("identity", DISCO_INFO).addAttribute("category", "conference")
						.addAttribute("type", "text").addAttribute("name", room.name).endInnerElement()
						.startInnerElement("feature", DISCO_INFO).addAttribute("var", MUC).endInnerElement();
				return b.endInnerElement().build();
			}
			b.startInnerElement("query", INFO);
			String[][] fields = { { "jid", room.jid }, { "name", room.name }, { "subject", room.subject },
					{ "description", room.description }, { "introduction", room.introduction }, { "createdate", room.createdate } };
			for (String[] f : fields)
				b.startInnerElement(f[0], INFO).addText(f[1] == null ? "" : f[1]).endInnerElement();
			return b.endInnerElement().build();
		}
		if (ns.equals(USER) && "get".equals(type)) {
			b.startInnerElement("query", USER);
			for (String jid : room.everyone())
				b.startInnerElement("item", USER).addAttribute("affiliation", room.affiliation(jid)).addAttribute("jid", jid)
						.addAttribute("realname", company.nameOf(jid)).endInnerElement();
			return b.endInnerElement().build();
		}
		if (ns.equals(OWNER) && "set".equals(type)) {
			if (!"owner".equals(affiliation))
				return error(stanza, me, "forbidden");
			if (!query.getInnerElementsNamed("destroy").isEmpty()) {
				company.rooms.remove(room.jid);
				for (String jid : room.everyone())
					if (!jid.equals(bare))
						xmpp.deliver(jid, StanzaBuilder.createMessageStanza(EntityImpl.parseUnchecked(room.jid),
								EntityImpl.parseUnchecked(jid), null, "The group " + room.name + " was dissolved")
								.addAttribute("type", "groupchat").startInnerElement("noticetype", "jabber:client").addText("delroom")
								.endInnerElement().startInnerElement("delroomname", "jabber:client").addText(room.name)
								.endInnerElement().build());
				System.out.println("[rooms] " + bare + " destroyed " + room.jid);
			} else {
				for (XMLElement x : query.getInnerElements())
					for (XMLElement field : x.getInnerElementsNamed("field")) {
						String var = field.getAttributeValue("var");
						String value = field.getInnerElementsNamed("value").isEmpty() ? ""
								: XmppPart.text(field, "value");
						if ("muc#roomconfig_roomname".equals(var))
							room.name = value;
						else if ("muc#roomconfig_cgsubject".equals(var) || "muc#roomconfig_roomsubject".equals(var))
							room.subject = value;
						else if ("muc#roomconfig_roomdesc".equals(var))
							room.description = value;
						else if ("muc#roomconfig_roomintro".equals(var))
							room.introduction = value;
						else if ("muc#roomconfig_persistentroom".equals(var))
							room.type = "1".equals(value) || "true".equals(value) ? "1" : "0";
					}
				System.out.println("[rooms] " + bare + " configured " + room.jid + " \"" + room.name + "\" type " + room.type);
			}
			return b.build();
		}
		if (ns.equals(ADMIN) && "set".equals(type)) {
			if (!"owner".equals(affiliation) && !"admin".equals(affiliation))
				return error(stanza, me, "forbidden");
			for (XMLElement item : query.getInnerElementsNamed("item")) {
				String jid = Company.bare(item.getAttributeValue("jid"));
				String to = item.getAttributeValue("affiliation");
				room.remove(jid);
				if ("admin".equals(to))
					room.admins.add(jid);
				else if ("member".equals(to))
					room.members.add(jid);
				System.out.println("[rooms] " + bare + " made " + jid + " " + to + " of " + room.jid);
			}
			return b.build();
		}
		return error(stanza, me, "feature-not-implemented");
	}

	// ---- entering and leaving

	private Stanza presence(Stanza stanza, String me, String roomJid, Company.Room room, String to) {
		String bare = Company.bare(me);
		String nick = to.contains("/") ? to.substring(to.indexOf('/') + 1) : bare.split("@")[0];
		boolean leaving = "unavailable".equals(stanza.getAttributeValue("type"));
		if (room != null)
			room.occupants.keySet().removeIf(occupant -> !xmpp.online(occupant));
		boolean created = false;
		if (room == null) {
			if (leaving)
				return null;
			room = new Company.Room();
			room.jid = roomJid;
			room.name = roomJid.split("@")[0];
			room.subject = room.name;
			room.type = "0";
			room.owner = bare;
			room.createdate = Company.now();
			company.rooms.put(roomJid, room);
			created = true;
			System.out.println("[rooms] " + bare + " created " + roomJid);
		} else if (room.affiliation(bare) == null && !leaving) {
			return error(stanza, me, "registration-required");
		}
		if (leaving) {
			room.occupants.remove(me);
			for (String occupant : room.occupants.keySet())
				xmpp.deliver(occupant, occupantPresence(room, me, nick, occupant, "unavailable", null));
			return occupantPresence(room, me, nick, me, "unavailable", "110");
		}
		room.occupants.put(me, nick);
		for (String occupant : room.occupants.keySet())
			if (!occupant.equals(me)) {
				xmpp.deliver(me, occupantPresence(room, occupant, room.occupants.get(occupant), me, null, null));
				xmpp.deliver(occupant, occupantPresence(room, me, nick, occupant, null, null));
			}
		return occupantPresence(room, me, nick, me, null, created ? "201" : "110");
	}

	private Stanza occupantPresence(Company.Room room, String occupant, String nick, String to, String type, String status) {
		String bare = Company.bare(occupant);
		StanzaBuilder b = new StanzaBuilder("presence", "jabber:client");
		b.addAttribute("from", room.jid + "/" + nick).addAttribute("to", to).addAttribute("ctype", "enter");
		if (type != null)
			b.addAttribute("type", type);
		String affiliation = room.affiliation(bare);
		b.startInnerElement("x", USER).startInnerElement("item", USER)
				.addAttribute("affiliation", affiliation == null ? "none" : affiliation)
				.addAttribute("role", type != null ? "none" : "owner".equals(affiliation) || "admin".equals(affiliation) ? "moderator" : "participant")
				.addAttribute("jid", occupant).endInnerElement();
		if (status != null) {
			b.startInnerElement("status", USER).addAttribute("code", "110").endInnerElement();
			if (!status.equals("110"))
				b.startInnerElement("status", USER).addAttribute("code", status).endInnerElement();
		}
		return b.endInnerElement().build();
	}

	// ---- messages

	Stanza message(Stanza stanza, String me, Company.Room room) {
		String bare = Company.bare(me);
		if (room == null || room.affiliation(bare) == null)
			return error(stanza, me, room == null ? "item-not-found" : "forbidden");
		List<XMLElement> invites = new ArrayList<>();
		for (XMLElement x : stanza.getInnerElementsNamed("x"))
			if (USER.equals(x.getNamespaceURI()))
				invites.addAll(x.getInnerElementsNamed("invite"));
		if (!invites.isEmpty()) {
			for (XMLElement invite : invites) {
				String jid = Company.bare(invite.getAttributeValue("to"));
				if ("1".equals(XmppPart.text(invite, "enforce")) && room.affiliation(jid) == null)
					room.members.add(jid);
				StanzaBuilder b = new StanzaBuilder("message", "jabber:client");
				b.addAttribute("from", room.jid).addAttribute("to", jid);
				b.startInnerElement("x", USER).startInnerElement("invite", USER).addAttribute("from", bare);
				String reason = XmppPart.text(invite, "reason");
				b.startInnerElement("reason", USER).addText(reason == null ? "" : reason).endInnerElement();
				b.endInnerElement().endInnerElement();
				for (XMLElement other : stanza.getInnerElements())
					if (!other.getName().equals("x"))
						b.addPreparedElement(other);
				xmpp.deliver(jid, b.build());
				System.out.println("[rooms] " + bare + " invited " + jid + " to " + room.jid);
			}
			return null;
		}
		String nick = room.occupants.getOrDefault(me, bare.split("@")[0]);
		List<Attribute> changes = new ArrayList<>();
		changes.add(new Attribute("from", room.jid + "/" + nick));
		changes.add(new Attribute("type", "groupchat"));
		changes.add(new Attribute("name", room.name));
		if (stanza.getAttributeValue("SenderJID") == null)
			changes.add(new Attribute("SenderJID", bare));
		xmpp.record(me, room.jid, room.jid, stanza);
		for (String jid : room.everyone()) {
			if (jid.equals(bare))
				continue;
			List<Attribute> mine = new ArrayList<>(changes);
			mine.add(new Attribute("to", jid));
			xmpp.deliver(jid, StanzaBuilder.createClone(stanza, true, mine).build());
		}
		if ("1".equals(XmppPart.field(stanza, "isleavegroup"))) {
			room.remove(bare);
			room.occupants.remove(me);
			System.out.println("[rooms] " + bare + " left " + room.jid);
		}
		return null;
	}

	private Stanza error(Stanza stanza, String me, String condition) {
		StanzaBuilder b = new StanzaBuilder(stanza.getName(), "jabber:client");
		if (stanza.getAttributeValue("to") != null)
			b.addAttribute("from", stanza.getAttributeValue("to"));
		b.addAttribute("to", me).addAttribute("type", "error");
		if (stanza.getAttributeValue("id") != null)
			b.addAttribute("id", stanza.getAttributeValue("id"));
		b.startInnerElement("error", "jabber:client").addAttribute("type", "cancel")
				.startInnerElement(condition, "urn:ietf:params:xml:ns:xmpp-stanzas").endInnerElement().endInnerElement();
		return b.build();
	}
}
