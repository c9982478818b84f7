/*
 * Part of the stand-in for the company's servers (stubs/server; see ServerStandIn): the company's data,
 * read from the data file that ships beside it (company.txt), and everything the app sends, kept in memory.
 * Uploaded files go to the work folder.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Company {

	public static class User {
		public String login, password, name, jid, dept, title, sex, range, region, locality;
	}

	public static class Dept {
		public String id, name, parent;
	}

	public static class Room {
		public String jid, name, subject, type, owner, description = "", introduction = "", createdate;
		public final List<String> admins = new CopyOnWriteArrayList<>();
		public final List<String> members = new CopyOnWriteArrayList<>();
		/** occupant full JID -> nick */
		public final Map<String, String> occupants = new ConcurrentHashMap<>();

		public String affiliation(String bareJid) {
			if (bareJid.equals(owner))
				return "owner";
			if (admins.contains(bareJid))
				return "admin";
			return members.contains(bareJid) ? "member" : null;
		}

		public List<String> everyone() {
			List<String> all = new ArrayList<>();
			if (owner != null)
				all.add(owner);
			all.addAll(admins);
			all.addAll(members);
			return all;
		}

		public void remove(String bareJid) {
			admins.remove(bareJid);
			members.remove(bareJid);
			if (bareJid.equals(owner))
				owner = admins.isEmpty() ? (members.isEmpty() ? null : members.get(0)) : admins.get(0);
			admins.remove(owner);
			members.remove(owner);
		}
	}

	/** A chat message the stand-in relayed, as the roaming history hands it back. */
	public static class Stored {
		public String uuid, from, to, room, text, date;
		public int code;
	}

	public final String domain;
	public final String orgName, orgVersion;
	public final Map<String, User> users = new LinkedHashMap<>();
	public final List<Dept> depts = new ArrayList<>();
	public final Map<String, Room> rooms = new ConcurrentHashMap<>();
	public final List<String[]> apps = new ArrayList<>();
	public final Map<String, String> config = new LinkedHashMap<>();
	public final String[] version, attendance, quota;
	public final List<Stored> history = new CopyOnWriteArrayList<>();
	/** bare JID -> stored vCard (a Vysper XMLElement) */
	public final Map<String, Object> vcards = new ConcurrentHashMap<>();
	/** bare JID -> "available" / "away", for the users online */
	public final Map<String, String> presences = new ConcurrentHashMap<>();
	/** login name -> attendance settings as the app last set them (JSON text) */
	public final Map<String, String> reminders = new ConcurrentHashMap<>();
	/** clock-ins: "login|actType|yyyy-MM-dd HH:mm:ss|how|where" */
	public final List<String> clockIns = new CopyOnWriteArrayList<>();
	/** push accounts handed out: device number -> token */
	public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
	public final File workDir;

	public Company(File dataFile, File workDir) throws IOException {
		this.workDir = workDir;
		String org[] = null, ver[] = null, att[] = null, quo[] = null;
		List<String[]> groups = new ArrayList<>();
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = (line + "|end").split("\\|", -1);
			switch (f[0]) {
			case "org": org = f; break;
			case "dept":
				Dept d = new Dept();
				d.id = f[1]; d.name = f[2]; d.parent = f[3];
				depts.add(d);
				break;
			case "user":
				User u = new User();
				u.login = f[1]; u.password = f[2]; u.name = f[3]; u.jid = f[4]; u.dept = f[5];
				u.title = f[6]; u.sex = f[7]; u.range = f[8];
				u.region = f.length > 11 ? f[9] : ""; u.locality = f.length > 11 ? f[10] : "";
				users.put(u.login, u);
				break;
			case "group": groups.add(f); break;
			case "app": apps.add(f); break;
			case "config": config.put(f[1], f[2]); break;
			case "version": ver = f; break;
			case "attendance": att = f; break;
			case "quota": quo = f; break;
			default: throw new IOException("unknown record: " + line);
			}
		}
		orgName = org[1];
		orgVersion = org[2];
		version = ver;
		attendance = att;
		quota = quo;
		domain = users.values().iterator().next().jid.split("@")[1];
		for (String[] g : groups) {
			Room r = new Room();
			r.jid = g[1] + "@" + conference();
			r.name = g[1];
			r.subject = g[2];
			r.type = g[3];
			r.owner = g[4];
			for (String a : g[5].split(","))
				if (!a.isEmpty())
					r.admins.add(a);
			for (String m : g[6].split(","))
				if (!m.isEmpty())
					r.members.add(m);
			r.createdate = now();
			rooms.put(r.jid, r);
		}
	}

	public String conference() {
		return "conference." + domain;
	}

	public User byJid(String jid) {
		String bare = bare(jid);
		for (User u : users.values())
			if (u.jid.equals(bare))
				return u;
		return null;
	}

	public User byLogin(String login) {
		return login == null ? null : users.get(login);
	}

	public String nameOf(String jid) {
		User u = byJid(jid);
		return u == null ? bare(jid).split("@")[0] : u.name;
	}

	public static String bare(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public File folder(String name) {
		File f = new File(workDir, name);
		f.mkdirs();
		return f;
	}
}
