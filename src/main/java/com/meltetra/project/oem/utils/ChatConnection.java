package com.meltetra.project.oem.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meltetra.project.oem.model.SettingModel;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * The roaming history channel: a ZeroMQ request socket to the address the server's config file
 * gives (pref zmq_address). Each frame is a JSON object in SettingModel's letters; a token request
 * and a history request each get one reply.
 */
public class ChatConnection {
	private static ChatConnection instance;

	private ZContext context;
	private ZMQ.Socket socket;

	public static synchronized ChatConnection getInstance() {
		if (instance == null) {
			instance = new ChatConnection();
		}
		return instance;
	}

	/**
	 * The socket is built on first use, so the address is read then. A changed address takes
	 * effect only after destroy().
	 */
	private synchronized ZMQ.Socket socket() {
		if (socket == null) {
			context = new ZContext();
			socket = context.createSocket(SocketType.REQ);
			// A server that does not answer ends the wait instead of blocking the sync forever.
			socket.setReceiveTimeOut(15000);
			// With linger 0, closing drops unsent frames instead of waiting for the server.
			socket.setLinger(0);
			socket.connect(UserConfig.getZmqAddress());
		}
		return socket;
	}

	/**
	 * Asks for a token with the user's JID and login password.
	 */
	public void sendToken() {
		JSONObject data = new JSONObject();
		data.put("u", UserConfig.getJid());
		data.put("p", UserConfig.getLoginPwd());
		send(4097, data);
	}

	/**
	 * Asks for the last days of history with a person (action 2001) or a room (2002).
	 */
	public void sendMsg(String token, String jid, int days, int action) {
		JSONObject data = new JSONObject();
		data.put("t", token);
		data.put("j", jid);
		data.put("n", days);
		send(action, data);
	}

	private void send(int action, JSONObject data) {
		SettingModel request = new SettingModel();
		request.setF(action);
		request.setD(data.toJSONString());
		// A REQ socket must alternate send and recv, so every send needs its recv before the next
		// send. After a recv that timed out, the socket sends nothing more until destroy()
		// replaces it.
		socket().send(JSON.toJSONString(request));
	}

	/**
	 * The reply to the last request; null when none came in time.
	 */
	public SettingModel recv() {
		String reply = socket().recvStr();
		return reply == null ? null : JSON.parseObject(reply, SettingModel.class);
	}

	public synchronized void destroy() {
		if (context != null) {
			context.close();
		}
		context = null;
		socket = null;
	}
}
