/*
 * Part of the stand-in for the company's servers (stubs/server; see ServerStandIn): the roaming history channel,
 * a ZeroMQ (JeroMQ) REP socket on 127.0.0.1 that hands a user the chat messages the stand-in relayed. The
 * frames are JSON objects in the form of the app's SettingModel ("e" code, "f" action, "d" data); see the README.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class RoamingPart {

	static final int OK = 4097, TOKEN = 4097, BAD_LOGIN = 16385, EXPIRED = 16388, PRIVATE = 2001, ROOM = 2002;

	private final Company company;
	private final int port;
	/** token -> bare JID */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private ZContext zmq;
	private Thread thread;
	private volatile boolean running;

	RoamingPart(Company company, int port) {
		this.company = company;
		this.port = port;
	}

	void start() {
		zmq = new ZContext();
		ZMQ.Socket socket = zmq.createSocket(SocketType.REP);
		socket.setReceiveTimeOut(300);
		socket.bind("tcp://127.0.0.1:" + port);
		running = true;
		thread = new Thread(() -> {
			while (running) {
				String request = socket.recvStr();
				if (request == null)
					continue;
				String reply;
				try {
					reply = answer(JSON.parseObject(request));
				} catch (RuntimeException e) {
					reply = "{\"e\":0,\"f\":0,\"d\":\"" + e + "\"}";
				}
				socket.send(reply);
			}
			socket.close();
		}, "roaming");
		thread.start();
	}

	void stop() {
		running = false;
		try {
			if (thread != null)
				thread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (zmq != null)
			zmq.close();
	}

	private String answer(JSONObject request) {
		int action = request.getIntValue("f");
		JSONObject data = JSON.parseObject(request.getString("d"));
		JSONObject reply = new JSONObject(true);
		reply.put("f", action);
		JSONObject d = new JSONObject(true);
		if (action == TOKEN) {
			Company.User u = company.byJid(data.getString("u"));
			if (u == null || !u.password.equals(data.getString("p"))) {
				reply.put("e", BAD_LOGIN);
			} else {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, u.jid);
				reply.put("e", OK);
				d.put("t", token);
			}
		} else if (action == PRIVATE || action == ROOM) {
			String me = tokens.get(data.getString("t"));
			String with = data.getString("j");
			if (me == null) {
				reply.put("e", EXPIRED);
			} else {
				String since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(new Date(System.currentTimeMillis() - data.getIntValue("n") * 86400000L));
				JSONArray list = new JSONArray();
				for (Company.Stored s : company.history) {
					if (s.date.compareTo(since) < 0)
						continue;
					JSONObject one = new JSONObject(true);
					if (action == ROOM && with.equals(s.room)) {
						Company.Room room = company.rooms.get(with);
						if (room == null || room.affiliation(me) == null)
							continue;
						one.put("s", s.from);
					} else if (action == PRIVATE && s.room == null && (s.from.equals(me) && s.to.equals(with)
							|| s.from.equals(with) && s.to.equals(me))) {
						one.put("w", s.from.equals(me) ? "TX" : "RX");
						one.put("o", with);
					} else {
						continue;
					}
					one.put("u", s.uuid);
					one.put("m", s.text);
					one.put("c", s.code);
					one.put("d", s.date);
					list.add(one);
				}
				reply.put("e", OK);
				d.put("r", list.toJSONString());
				d.put("o", with);
			}
		} else {
			reply.put("e", 0);
		}
		reply.put("d", d.toJSONString());
		return reply.toJSONString();
	}
}
