/*
 * Stand-in for the company's servers, which can't be had here: one program on 127.0.0.1 that serves what the
 * app asks of its host: HTTP on 14132 (HttpPart), XMPP with Apache Vysper (XmppPart, Rooms), FTP with Apache
 * FtpServer (FtpPart) and the roaming history over ZeroMQ (RoamingPart). Its company (users, departments,
 * groups, office apps) is read from the data file beside it (stubs/server/company.txt); it keeps what the app
 * sends and answers from that. Its console lets a person play the company's part.
 *
 * Run: see the README ("Server stand-in"). Tests: ServerStandIn.start(...) and stop().
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

public class ServerStandIn {

	public static final File DATA = new File("stubs/server/company.txt");
	public static final int XMPP_PORT = 5222, FTP_PORT = 2121, ROAMING_PORT = 14133;

	private static ServerStandIn running;

	public final Company company;
	public final int xmppPort, ftpPort, roamingPort;
	final HttpPart http;
	final XmppPart xmpp;
	final FtpPart ftp;
	final RoamingPart roaming;
	private final AtomicInteger textIds = new AtomicInteger();

	private ServerStandIn(File dataFile, File workDir, int xmppPort, int ftpPort, int roamingPort) throws Exception {
		workDir.mkdirs();
		this.company = new Company(dataFile, workDir.getAbsoluteFile());
		this.xmppPort = xmppPort;
		this.ftpPort = ftpPort;
		this.roamingPort = roamingPort;
		http = new HttpPart(company, this);
		xmpp = new XmppPart(company, xmppPort);
		ftp = new FtpPart(company, ftpPort);
		roaming = new RoamingPart(company, roamingPort);
	}

	/** Starts the stand-in (HTTP always on 14132); one at a time. Uploads and the TLS keystore go to workDir. */
	public static synchronized ServerStandIn start(File dataFile, File workDir, int xmppPort, int ftpPort, int roamingPort)
			throws Exception {
		stop();
		ServerStandIn s = new ServerStandIn(dataFile, workDir, xmppPort, ftpPort, roamingPort);
		running = s;
		try {
			s.http.start();
			s.xmpp.start();
			s.ftp.start();
			s.roaming.start();
		} catch (Exception e) {
			stop();
			throw e;
		}
		return s;
	}

	/** Starts it with the shipped data file, the work folder target/server-stand-in and the usual ports. */
	public static ServerStandIn start() throws Exception {
		return start(DATA, new File("target/server-stand-in"), XMPP_PORT, FTP_PORT, ROAMING_PORT);
	}

	public static synchronized void stop() {
		ServerStandIn s = running;
		running = null;
		if (s == null)
			return;
		s.roaming.stop();
		s.ftp.stop();
		s.xmpp.stop();
		s.http.stop();
	}

	public static void main(String[] args) throws Exception {
		ServerStandIn s = start();
		System.out.println("Server stand-in for the company's servers, on 127.0.0.1 (domain " + s.company.domain + "):");
		System.out.println("  HTTP " + HttpPart.PORT + ", XMPP " + s.xmppPort + ", FTP " + s.ftpPort + ", roaming (ZeroMQ) "
				+ s.roamingPort + "; work folder " + s.company.workDir);
		System.out.println("Type help for the commands.");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.equals("quit"))
				break;
			try {
				s.command(line);
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
		}
		stop();
		System.exit(0);
	}

	/** One console command. */
	public void command(String line) {
		String[] w = line.split("\\s+", 4);
		switch (w[0]) {
		case "":
			break;
		case "users":
			for (Company.User u : company.users.values())
				System.out.println(u.login + " / " + u.password + "  " + u.name + "  " + u.jid + "  dept " + u.dept + "  "
						+ company.presences.getOrDefault(u.jid, xmpp.online(u.jid) ? "online" : "offline"));
			break;
		case "rooms":
			for (Company.Room r : company.rooms.values())
				System.out.println(r.jid + "  \"" + r.name + "\"  type " + r.type + "  owner " + r.owner + "  admins " + r.admins
						+ "  members " + r.members + "  in the room " + r.occupants.keySet());
			break;
		case "messages":
			int n = w.length > 1 ? Integer.parseInt(w[1]) : 20;
			for (int i = Math.max(0, company.history.size() - n); i < company.history.size(); i++) {
				Company.Stored m = company.history.get(i);
				System.out.println(m.date + "  " + m.from + " -> " + m.to + "  [" + m.code + "] " + m.text);
			}
			break;
		case "vcards":
			company.vcards.forEach((jid, card) -> System.out.println(jid + "  "
					+ new org.apache.vysper.xml.fragment.Renderer((org.apache.vysper.xml.fragment.XMLElement) card).getComplete()));
			break;
		case "attendance":
			company.reminders.forEach((login, data) -> System.out.println(login + " reminder " + data));
			company.clockIns.forEach(System.out::println);
			break;
		case "files":
			list(company.workDir, "");
			break;
		case "qr":
			System.out.println("127.0.0.1:" + HttpPart.PORT + HttpPart.ATTENDANCE + "clockin?lnt=" + (w.length > 1 ? w[1] : "31.23")
					+ "&long=" + (w.length > 2 ? w[2] : "121.47"));
			break;
		case "notice":
		case "approval":
		case "vote": {
			Company.User u = user(w[1]);
			String[] text = (w.length > 2 ? line.split("\\s+", 3)[2] : "").split("\\|", 2);
			String id = String.valueOf(textIds.incrementAndGet());
			String protocol = w[0].equals("notice") ? "3" : w[0].equals("approval") ? "6" : "7";
			xmpp.extmsg(u.jid, protocol, id, w[0], text[0].trim(), text.length > 1 ? text[1].trim() : "",
					"http://127.0.0.1:" + HttpPart.PORT + "/apps/" + w[0] + "?id=" + id);
			System.out.println(w[0] + " " + id + " sent to " + u.jid + (xmpp.online(u.jid) ? "" : " (offline: kept for the next login)"));
			break;
		}
		case "say": {
			Company.User from = user(w[1]);
			String text = w.length > 3 ? w[3] : "";
			String uid = UUID.randomUUID().toString();
			Company.Room room = company.rooms.get(w[2].contains("@") ? w[2] : w[2] + "@" + company.conference());
			if (room != null) {
				Stanza m = StanzaBuilder.createMessageStanza(EntityImpl.parseUnchecked(from.jid), EntityImpl.parseUnchecked(room.jid),
						null, text).addAttribute("type", "groupchat").addAttribute("UID", uid).build();
				xmpp.rooms.message(m, from.jid, room);
			} else {
				Company.User to = user(w[2]);
				Stanza m = StanzaBuilder.createMessageStanza(EntityImpl.parseUnchecked(from.jid + "/console"),
						EntityImpl.parseUnchecked(to.jid), null, text).addAttribute("type", "chat").addAttribute("UID", uid)
						.build();
				xmpp.record(from.jid, to.jid, null, m);
				xmpp.deliver(to.jid, XmppPart.named(m, from.name));
			}
			System.out.println("sent");
			break;
		}
		case "friend":
			xmpp.subscribe(user(w[1]).jid, user(w[2]).jid);
			System.out.println("friend request sent");
			break;
		default:
			System.out.println("commands:\n  users | rooms | messages [n] | vcards | attendance | files\n"
					+ "  notice|approval|vote <login> <title> | <content>   (an <extmsg> to the user)\n"
					+ "  say <login> <login or room name> <text>   (a message as that user)\n"
					+ "  friend <login> <login>   (a friend request, presence subscribe, as the first user)\n"
					+ "  qr [latitude longitude]   (the text of a clock-in QR code)\n  quit");
		}
	}

	private Company.User user(String login) {
		Company.User u = company.byLogin(login);
		if (u == null)
			throw new IllegalArgumentException("no user " + login);
		return u;
	}

	private static void list(File dir, String prefix) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files)
			if (f.isDirectory())
				list(f, prefix + f.getName() + "/");
			else if (!f.getName().endsWith(".jks") && !f.getName().endsWith(".properties"))
				System.out.println(prefix + f.getName() + "  " + f.length() + " bytes");
	}
}
