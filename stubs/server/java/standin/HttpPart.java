/*
 * Part of the stand-in for the company's servers (stubs/server; see ServerStandIn): its HTTP side on port 14132
 * (the JDK's com.sun.net.httpserver): the server configuration files, the update files, the organisation file
 * and view range, the SOAP services, attendance and the QR clock-in, uploads and downloads, office app icons
 * and the office web pages. The paths are listed in the README ("Server stand-in").
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpPart {

	public static final int PORT = 14132;
	static final String ATTENDANCE = "/index.php/plugins/interface/attendance/";

	private final Company company;
	private final ServerStandIn server;
	private HttpServer http;

	HttpPart(Company company, ServerStandIn server) {
		this.company = company;
		this.server = server;
	}

	void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		http.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		});
		http.start();
	}

	void stop() {
		if (http != null)
			http.stop(0);
	}

	private void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		if (path.equals("/update/IMServerCfg.inf") || path.equals("/update/IMServerCfgWlan.inf")) {
			StringBuilder inf = new StringBuilder();
			inf.append("OffFileServerIP=127.0.0.1\nOffFileServerPort=").append(server.ftpPort).append('\n');
			for (Map.Entry<String, String> e : company.config.entrySet())
				inf.append(e.getKey()).append('=').append(e.getValue()).append('\n');
			inf.append("connAddr=").append(Base64.getEncoder().encodeToString(
					("tcp://127.0.0.1:" + server.roamingPort).getBytes(StandardCharsets.ISO_8859_1))).append('\n');
			text(ex, inf.toString());
		} else if (path.equals("/update/meltetra_mob_ver.txt")) {
			text(ex, company.version[1] + "\r\n" + company.version[2]);
		} else if (path.startsWith("/update/")) {
			file(ex, new File(company.folder("update"), path.substring(8)));
		} else if (path.equals("/org/Organize.zip")) {
			send(ex, 200, "application/zip", organizeZip());
		} else if (path.equals("/org/viewrange")) {
			Company.User u = company.byLogin(query(ex).get("UserName"));
			JSONObject range = new JSONObject(true);
			boolean all = u == null || u.range.isEmpty();
			range.put("RangeId", all ? 1 : 2);
			range.put("deptId", all ? new JSONArray() : JSON.parseArray(JSON.toJSONString(u.range.split(","))));
			JSONObject reply = new JSONObject();
			reply.put("9", range);
			text(ex, reply.toJSONString());
		} else if (path.equals("/httpface/index") || path.equals("/Interface/www/soap/stdserver.php")) {
			soap(ex, body, host);
		} else if (path.startsWith(ATTENDANCE)) {
			attendance(ex, path.substring(ATTENDANCE.length()), form(body));
		} else if (path.startsWith("/upload/app/") && path.endsWith(".png")) {
			send(ex, 200, "image/png", icon(path));
		} else if (path.matches("/upload/(image|audio|file|head)") && ex.getRequestMethod().equals("POST")) {
			upload(ex, path.substring(8), body, host);
		} else if (path.startsWith("/upload/")) {
			file(ex, new File(company.workDir, path.substring(1)));
		} else if (path.startsWith("/acra/")) {
			File report = new File(company.folder("acra"), System.currentTimeMillis() + ".txt");
			Files.write(report.toPath(), body);
			System.out.println("[http] crash report kept in " + report);
			text(ex, "ok");
		} else if (path.equals("/apps/sso") && query(ex).get("jump") != null) {
			// single sign-on: the user is let through to the page named (Base64) in "jump"
			ex.getResponseHeaders().set("Location", new String(Base64.getMimeDecoder().decode(query(ex).get("jump")), StandardCharsets.UTF_8));
			send(ex, 302, "text/plain", new byte[0]);
		} else if (path.startsWith("/apps/")) {
			StringBuilder page = new StringBuilder("<html><head><title>").append(esc(path.substring(6)))
					.append("</title></head><body><h1>").append(esc(path.substring(6))).append("</h1><ul>");
			for (Map.Entry<String, String> e : query(ex).entrySet())
				page.append("<li>").append(esc(e.getKey())).append(" = ").append(esc(e.getValue())).append("</li>");
			send(ex, 200, "text/html; charset=utf-8", page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", "not found".getBytes());
		}
	}

	// ---- organisation

	private byte[] organizeZip() throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ORG name_ext=\"")
				.append(esc(company.orgName)).append("\" Version=\"").append(esc(company.orgVersion)).append("\">");
		subgroups(xml, "0");
		xml.append("</ORG>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("Organize.xml"));
			zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	private void subgroups(StringBuilder xml, String parent) {
		int index = 1;
		for (Company.Dept d : company.depts) {
			if (!d.parent.equals(parent))
				continue;
			xml.append("<SUBGROUP NAME=\"").append(esc(d.name)).append("\" ITEMTYPE=\"1\" PID=\"").append(d.id)
					.append("\" parentid=\"").append(d.parent).append("\" indexs=\"").append(index++).append("\">");
			int person = 1;
			for (Company.User u : company.users.values())
				if (u.dept.equals(d.id))
					xml.append("<JID JID=\"").append(esc(u.jid)).append("\" NAME=\"").append(esc(u.name))
							.append("\" ITEMTYPE=\"2\" title=\"").append(esc(u.title)).append("\" sex=\"").append(u.sex)
							.append("\" indexs=\"").append(person++).append("\"/>");
			subgroups(xml, d.id);
			xml.append("</SUBGROUP>");
		}
	}

	// ---- SOAP

	private void soap(HttpExchange ex, byte[] body, String host) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		String envNs = doc.getDocumentElement().getNamespaceURI();
		String ret;
		String method;
		if (child(doc, "deviceInfo") != null) {
			method = "getXgAccount";
			JSONObject device = JSON.parseObject(child(doc, "deviceInfo"));
			Company.User u = company.byLogin(device.getString("loginName"));
			if (u == null) {
				ret = "<flag>0</flag><msg>unknown user</msg>";
			} else {
				String token = company.pushTokens.computeIfAbsent(device.getString("deviceNumber") + "/" + u.login,
						k -> UUID.randomUUID().toString().replace("-", ""));
				ret = "<flag>1</flag><msg>" + token + "</msg>";
			}
		} else if ("checkLdapUser".equals(child(doc, "method"))) {
			method = "faces";
			JSONObject data = JSON.parseObject(child(doc, "param")).getJSONObject("data");
			Company.User u = company.byLogin(data.getString("user"));
			boolean ok = u != null && u.password.equals(data.getString("pwd"))
					&& hash("wise" + u.login + u.password).equals(data.getString("key"));
			ret = esc("{\"result\":\"" + (ok ? 1 : 0) + "\",\"msg\":\"" + (ok ? "ok" : "wrong user or password") + "\"}");
		} else {
			method = "doAct";
			String operate = child(doc, "operate");
			JSONObject args = JSON.parseObject(child(doc, "args"));
			JSONObject status = new JSONObject(true);
			status.put("flag", 1);
			status.put("info", "");
			if ("get_appres".equals(operate)) {
				JSONArray list = new JSONArray();
				for (String[] a : company.apps) {
					JSONObject app = new JSONObject(true);
					app.put("status", a[1]);
					app.put("type", a[2]);
					app.put("app_guid", a[3]);
					app.put("guid", a[4]);
					app.put("title", a[5]);
					app.put("url", a[6]);
					app.put("factor", "");
					list.add(app);
				}
				status.put("msg", list.toJSONString());
			} else if ("GetUserOnline".equals(operate)) {
				List<String> depts = new ArrayList<>();
				for (Object id : args.getJSONArray("id"))
					depts.add(String.valueOf(id));
				JSONArray list = new JSONArray();
				for (Company.User u : company.users.values()) {
					String show = company.presences.get(u.jid);
					if (!depts.contains(u.dept) || show == null || !server.xmpp.online(u.jid))
						continue;
					JSONObject one = new JSONObject(true);
					one.put("jid", u.jid);
					one.put("xml", Base64.getEncoder().encodeToString(("<presence from=\"" + u.jid + "\"><status>"
							+ (show.equals("away") ? "离开" : "在线") + "</status></presence>").getBytes(StandardCharsets.UTF_8)));
					list.add(one);
				}
				status.put("msg", list.toJSONString());
			} else {
				status.put("flag", 0);
				status.put("msg", "unknown operate " + operate);
			}
			ret = esc(status.toJSONString());
		}
		String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + envNs + "\"><soap:Body><ns:"
				+ method + "Response xmlns:ns=\"" + host + "\"><return>" + ret + "</return></ns:" + method
				+ "Response></soap:Body></soap:Envelope>";
		send(ex, 200, (envNs.contains("2003") ? "application/soap+xml" : "text/xml") + ";charset=utf-8",
				env.getBytes(StandardCharsets.UTF_8));
	}

	private static String child(Document doc, String localName) {
		NodeList list = doc.getElementsByTagNameNS("*", localName);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	// ---- attendance

	private void attendance(HttpExchange ex, String job, Map<String, String> form) throws Exception {
		JSONObject reply = new JSONObject(true);
		if (job.equals("setremind")) {
			JSONObject all = JSON.parseObject(form.get("data"));
			Company.User u = company.byLogin(all.getString("UserName"));
			String k = all.getString("K");
			boolean ok = u != null && k != null && k.length() >= 6 && hash(u.login + k.substring(0, 6)).equals(all.getString("V"));
			if (ok) {
				JSONObject set = all.getJSONObject("data");
				JSONObject data = new JSONObject(true);
				data.put("RateTime", set.getString("RateTime"));
				data.put("WorkTime", set.getString("WorkTime"));
				data.put("ListTime", set.getJSONArray("ListTime").toJSONString());
				company.reminders.put(u.login, data.toJSONString());
			}
			reply.put("result", ok ? "1" : "0");
			text(ex, reply.toJSONString());
			return;
		}
		Company.User u = company.byLogin(form.get("UserName"));
		String k = form.get("K");
		if (u == null || k == null || k.length() < 6 || !hash(u.password + k.substring(0, 6)).equals(form.get("V"))) {
			reply.put("result", job.equals("getchecking") ? (Object) 0 : "3");
			reply.put("msg", "wrong user or key");
			text(ex, reply.toJSONString());
			return;
		}
		String today = Company.now().substring(0, 10);
		if (job.equals("getremind")) {
			reply.put("result", "1");
			reply.put("data", company.reminders.getOrDefault(u.login, defaultReminder()));
		} else if (job.equals("getchecking")) {
			reply.put("result", 1);
			reply.put("status", clockedIn(u.login, form.get("ActType"), today) ? 1 : 0);
			reply.put("actType", form.get("ActType"));
		} else if (job.equals("clockin")) {
			String act = form.get("ActType");
			if (clockedIn(u.login, act, today)) {
				reply.put("result", "2");
				reply.put("msg", "Already clocked " + ("1".equals(act) ? "in" : "out") + " today");
			} else {
				String time = Company.now();
				company.clockIns.add(u.login + "|" + act + "|" + time + "|" + form.get("CheckType") + "|" + form.get("Lat")
						+ "," + form.get("Lnt") + " " + form.get("Addr"));
				reply.put("result", "1");
				reply.put("msg", "Clocked " + ("1".equals(act) ? "in" : "out") + " at " + time.substring(11));
			}
		} else {
			send(ex, 404, "text/plain", "not found".getBytes());
			return;
		}
		text(ex, reply.toJSONString());
	}

	private boolean clockedIn(String login, String act, String day) {
		for (String c : company.clockIns) {
			String[] f = c.split("\\|");
			if (f[0].equals(login) && f[1].equals(act) && f[2].startsWith(day))
				return true;
		}
		return false;
	}

	private String defaultReminder() {
		String[] a = company.attendance;
		JSONArray list = new JSONArray();
		for (int i = 3; i < 6; i++) {
			String[] w = a[i].split(",");
			JSONObject o = new JSONObject(true);
			o.put("WorkonBeginTime", w[0]);
			o.put("WorkonEndTime", w[1]);
			o.put("WorkonIsPost", Integer.parseInt(w[2]));
			o.put("WorkoffBeginTime", w[3]);
			o.put("WorkoffEndTime", w[4]);
			o.put("WorkoffIsPost", Integer.parseInt(w[5]));
			list.add(o);
		}
		JSONObject data = new JSONObject(true);
		data.put("RateTime", a[1]);
		data.put("WorkTime", a[2]);
		data.put("ListTime", list.toJSONString());
		return data.toJSONString();
	}

	// ---- uploads, downloads, icons

	private void upload(HttpExchange ex, String kind, byte[] body, String host) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			send(ex, 400, "text/plain", "multipart expected".getBytes());
			return;
		}
		String boundary = type.substring(b + 9).replace("\"", "");
		Map<String, String> fields = new HashMap<>();
		String fileName = null;
		byte[] content = null;
		for (byte[] part : split(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1))) {
			int headEnd = indexOf(part, "\r\n\r\n".getBytes(), 0);
			if (headEnd < 0)
				continue;
			String head = new String(part, 0, headEnd, StandardCharsets.UTF_8);
			int end = part.length;
			if (end >= 2 && part[end - 2] == '\r' && part[end - 1] == '\n')
				end -= 2;
			byte[] value = java.util.Arrays.copyOfRange(part, headEnd + 4, end);
			String name = attr(head, "name");
			String file = attr(head, "filename");
			if (file != null) {
				fileName = new File(file).getName();
				content = value;
			} else if (name != null) {
				fields.put(name, new String(value, StandardCharsets.UTF_8));
			}
		}
		if (content == null) {
			send(ex, 400, "text/plain", "no file part".getBytes());
			return;
		}
		File dir = company.folder("upload/" + kind);
		if (kind.equals("file"))
			dir = company.folder("upload/file/" + UUID.randomUUID());
		Files.write(new File(dir, fileName).toPath(), content);
		String alias = fields.get("wisucuppicture");
		if (alias != null && !alias.isEmpty())
			Files.write(new File(dir, new File(alias).getName()).toPath(), content);
		String url = host + "/" + company.workDir.toPath().relativize(dir.toPath()).toString().replace('\\', '/') + "/"
				+ URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
		System.out.println("[http] stored " + url + " (" + content.length + " bytes)");
		JSONObject reply = new JSONObject();
		reply.put("file", url);
		text(ex, reply.toJSONString());
	}

	private static String attr(String head, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static List<byte[]> split(byte[] data, byte[] sep) {
		List<byte[]> parts = new ArrayList<>();
		int at = indexOf(data, sep, 0);
		while (at >= 0) {
			int next = indexOf(data, sep, at + sep.length);
			if (next < 0)
				break;
			int from = at + sep.length + 2;
			if (from <= next)
				parts.add(java.util.Arrays.copyOfRange(data, from, next));
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] icon(String path) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Color c = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private void file(HttpExchange ex, File f) throws IOException {
		if (f.isFile() && f.getCanonicalPath().startsWith(company.workDir.getCanonicalPath()))
			send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		else
			send(ex, 404, "text/plain", "not found".getBytes());
	}

	// ---- helpers

	static String hash(String text) {
		return XmppPart.hex("MD5", text);
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> query(HttpExchange ex) {
		return parse(ex.getRequestURI().getRawQuery());
	}

	private static Map<String, String> form(byte[] body) {
		return parse(new String(body, StandardCharsets.UTF_8));
	}

	private static Map<String, String> parse(String q) {
		Map<String, String> map = new HashMap<>();
		if (q == null)
			return map;
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void text(HttpExchange ex, String s) throws IOException {
		send(ex, 200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
