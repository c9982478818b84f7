package com.meltetra.project.oem;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meltetra.project.oem.service.ConnectionImpl;
import com.ralsaria.framework2.net.volley.VolleyHelper;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;

/**
 * The service that keeps the user's connection to the company server, in the app's own process:
 * the screens bind to it and get the connection and its managers as local objects.
 */
public class BeemService extends Service {

	public static final String SERVICE_ACTION = "com.meltetra.project.oem.BeemService";

	/** One connection for the process, so the static helpers reach it from any screen. */
	private static ConnectionImpl connection;

	/**
	 * Every bind gets this same binder, so all screens share one ConnectionService.
	 */
	private final IConnectionService.ConnectionServiceStub binder = new ConnectionService();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY, if the process is killed, the system recreates the service and may
		// call this again with a null intent. The intent is never read here.
		return START_STICKY;
	}

	/** Sends a packet when connected; otherwise it is dropped. */
	public static void sendPacket(Packet packet) {
		XMPPConnection adaptee = connection != null ? connection.getAdaptee() : null;
		if (adaptee != null && adaptee.isConnected()) {
			adaptee.sendPacket(packet);
		}
	}

	public static boolean isConnection() {
		XMPPConnection adaptee = connection != null ? connection.getAdaptee() : null;
		// Returns false while connected but not yet logged in.
		return adaptee != null && adaptee.isConnected() && adaptee.isAuthenticated();
	}

	/** Drops the pictures still being fetched. */
	public static void cancelRequest() {
		// Cancels only the requests tagged with BeemService.class.
		VolleyHelper.getRequestQueue().cancelAll(BeemService.class);
	}

	/** Ends the connection; the next screen to bind starts a new one. */
	public static void close() {
		if (connection != null) {
			connection.disconnect();
			// Until createConnection runs again, the manager getters return null and sendPacket
			// drops packets.
			connection = null;
		}
	}

	private class ConnectionService extends IConnectionService.ConnectionServiceStub {

		@Override
		public synchronized XmppConnection createConnection() {
			// Made once and reused until close() clears it. The method is synchronized so two
			// calls at once do not make two connections.
			if (connection == null) {
				connection = new ConnectionImpl(BeemService.this);
			}
			return connection;
		}

		@Override
		public boolean isConnect() {
			return isConnection();
		}

		@Override
		public ChatManager getChatManager() {
			return connection != null ? connection.getChatManager() : null;
		}

		@Override
		public MultiUserChatManager GetMUC() {
			return connection != null ? connection.getRoomManager() : null;
		}

		@Override
		public Roster getRoster() {
			return connection != null ? connection.getRosterManager() : null;
		}

		@Override
		public IVCardManager getVCardManager() {
			return connection != null ? connection.getVCardManager() : null;
		}

		@Override
		public void sendPresencePacket(OrgRefreshEvent presence) {
			sendPacket(presence.toPresence());
		}
	}
}
