package com.meltetra.project.oem.service;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.meltetra.project.oem.ExtMessage;
import com.meltetra.project.oem.ExtMessageListener;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.XmppConnection;
import com.meltetra.project.oem.database.ChatMessageRepository;
import com.meltetra.project.oem.model.OfficeChangeModel;
import com.meltetra.project.oem.model.StatusModel;
import com.meltetra.project.oem.utils.NotificationUtils;
import com.meltetra.project.oem.utils.UserConfig;
import com.ralsaria.framework2.utils.AppInitializer;
import com.ralsaria.framework2.utils.HashUtils;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.AccessPacket;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The connection to the company's XMPP server. connect() opens the stream and posts this object
 * on EventBus either way (the screens then read isError()); login() asks the server's access
 * check, saves the user's values where UserConfig reads them, starts the managers and logs in.
 */
public class ConnectionImpl extends XmppConnection.XmppConnectionStub {

	/** Set when the user logs out: the connection is not opened again behind their back. */
	public static boolean forceLogout;
	public static boolean hasError;
	public static boolean errorOccurred;

	private final Context context;
	private XMPPConnection adaptee;
	private boolean error;
	private String errorMessage;
	private ChatManagerImpl chatManager;
	private RoomManager roomManager;
	private RosterManager rosterManager;
	private ExtmsgManagerImpl extmsgManager;
	private VCardManager vCardManager;

	public ConnectionImpl(Context context) {
		this.context = context;
	}

	@Override
	public boolean connect() {
		try {
			if (adaptee == null || !adaptee.isConnected()) {
				ConnectionConfiguration config = new ConnectionConfiguration(UserConfig.getHost(),
						Integer.parseInt(UserConfig.getPort()));
				config.setReconnectionAllowed(!forceLogout);
				adaptee = new XMPPConnection(config);
				adaptee.connect();
			}
			setIsError(false);
		} catch (XMPPException e) {
			fail(context.getString(R.string.connect_failed));
		} catch (RuntimeException e) {
			// A port that is not a number, or a host that cannot be resolved.
			fail(context.getString(R.string.connect_failed));
		}
		EventBus.getDefault().post(this);
		return !error;
	}

	@Override
	public boolean login() throws RemoteException {
		if (adaptee == null || !adaptee.isConnected()) {
			return fail(context.getString(R.string.connect_failed));
		}
		if (adaptee.isAuthenticated()) {
			return true;
		}
		AccessPacket.AccessInfo info = askAccess();
		if (info == null) {
			return false;
		}
		AppInitializer.getPrefsHelper().savePref("jid", info.getMJID());
		AppInitializer.getPrefsHelper().savePref("user_id", info.getMPID());
		AppInitializer.getPrefsHelper().savePref("account_id", info.getMAccountID());
		AppInitializer.getPrefsHelper().savePref("username", info.getMUserName());
		AppInitializer.getPrefsHelper().savePref("im_pwd", info.getPassword());
		AppInitializer.getPrefsHelper().savePref("push_org_state", info.getPushOrgState());
		AppInitializer.getPrefsHelper().savePref("has_advert", info.getHasAdvert());
		// UserConfig keeps what it read last; the next reads take this user's values.
		UserConfig.clear();
		// The managers listen before login() sends the presence, which brings the stored messages at once.
		chatManager = new ChatManagerImpl(context, adaptee);
		roomManager = new RoomManager(adaptee, context);
		rosterManager = new RosterManager(context, adaptee);
		vCardManager = new VCardManager(adaptee);
		extmsgManager = new ExtmsgManagerImpl(adaptee);
		extmsgManager.addExtMessageListener(new NoticeListener(context));
		try {
			adaptee.login(StringUtils.parseName(info.getMJID()), info.getPassword(), "AndroidIM");
		} catch (XMPPException e) {
			return fail(e.getMessage() != null ? e.getMessage() : context.getString(R.string.login_failed));
		}
		adaptee.addConnectionListener(new ConflictListener());
		setIsError(false);
		EventBus.getDefault().post(online(true));
		return true;
	}

	/**
	 * Sends the access query (login name and a digest of the stream id with the password: MD5 when
	 * the server's config enables it, else SHA-1) and returns the reply's account details, or null
	 * with the error message set.
	 */
	private AccessPacket.AccessInfo askAccess() {
		String sessionId = adaptee.getConnectionID();
		String password = UserConfig.getLoginPwd();
		AccessPacket access = new AccessPacket();
		access.setMUser(UserConfig.getLoginName());
		access.setMPasswd(password);
		access.setMSession_ID(sessionId);
		access.setMdigest("1".equals(UserConfig.getMd5Enable()) ? HashUtils.getInstance().hash(sessionId + password)
				: StringUtils.hash(sessionId + password));
		PacketCollector collector = adaptee.createPacketCollector(new PacketIDFilter(access.getPacketID()));
		adaptee.sendPacket(access);
		IQ reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (reply == null) {
			fail(context.getString(R.string.login_timeout));
			return null;
		}
		AccessPacket.AccessInfo info = reply instanceof AccessPacket ? ((AccessPacket) reply).getMAccessInfo() : null;
		if (reply.getType() == IQ.Type.ERROR || info == null || info.getErrorInfo() != null || info.getMJID() == null) {
			String message = info != null ? info.getErrorInfo() : null;
			if (message == null && reply.getError() != null) {
				message = reply.getError().getMessage();
			}
			fail(message != null ? message : context.getString(R.string.login_failed));
			return null;
		}
		return info;
	}

	private boolean fail(String message) {
		error = true;
		errorMessage = message;
		return false;
	}

	/** Closes the stream; the managers go with it. */
	public void disconnect() {
		chatManager = null;
		roomManager = null;
		rosterManager = null;
		vCardManager = null;
		extmsgManager = null;
		if (adaptee != null && adaptee.isConnected()) {
			adaptee.disconnect();
		}
	}

	public ChatManagerImpl getChatManager() {
		return chatManager;
	}

	public RoomManager getRoomManager() {
		return roomManager;
	}

	public RosterManager getRosterManager() {
		return rosterManager;
	}

	public VCardManager getVCardManager() {
		return vCardManager;
	}

	private static StatusModel online(boolean online) {
		StatusModel status = new StatusModel();
		status.setStatus(online ? 1 : 0);
		return status;
	}

	/**
	 * Tells the home screen when the stream drops or comes back, and logs the user out when the
	 * same account logs in elsewhere (a stream conflict).
	 */
	private class ConflictListener implements ConnectionListener {

		@Override
		public void connectionClosed() {
			EventBus.getDefault().post(online(false));
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			EventBus.getDefault().post(online(false));
			if (e instanceof XMPPException && ((XMPPException) e).getStreamError() != null
					&& "conflict".equals(((XMPPException) e).getStreamError().getCode())) {
				Intent intent = new Intent("BeemService.oem.logout");
				intent.putExtra("message", context.getString(R.string.login_conflict));
				context.sendBroadcast(intent);
			}
		}

		@Override
		public void reconnectingIn(int seconds) {
		}

		@Override
		public void reconnectionSuccessful() {
			EventBus.getDefault().post(online(true));
		}

		@Override
		public void reconnectionFailed(Exception e) {
		}
	}

	public XMPPConnection getAdaptee() {
		return adaptee;
	}

	public boolean isError() {
		return error;
	}

	public void setIsError(boolean error) {
		this.error = error;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Keeps each notice, approval or vote the server pushes as the recent-list row of its kind
	 * (protocolid 3, 6, 7), marks it pending, and notifies.
	 */
	private static class NoticeListener extends ExtMessageListener.ExtMessageListenerStub {
		private final Context context;

		NoticeListener(Context context) {
			this.context = context;
		}

		@Override
		public void processExtMessage(ExtMessage message) {
			String type = message.getProtocolid();
			String jid;
			int notifyId;
			int text;
			if ("3".equals(type)) {
				jid = "wiseucnotice";
				notifyId = 40001;
				text = R.string.new_notice;
			} else if ("6".equals(type)) {
				jid = "wiseucapproval";
				notifyId = 40000;
				text = R.string.new_approval;
			} else if ("7".equals(type)) {
				jid = "wiseucevoting";
				notifyId = 40002;
				text = R.string.new_vote;
			} else {
				return;
			}
			new ChatMessageRepository().saveRecentExtMessage(jid, type);
			EventBus.getDefault().post(new OfficeChangeModel(jid, OfficeChangeModel.OPERATION_TYPE.ADD));
			String title = message.getSwh_title() != null ? message.getSwh_title() : context.getString(text);
			NotificationUtils.notify(context, notifyId, title, title, context.getString(text),
					context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
			context.sendBroadcast(new Intent("bsrs.push.message"));
		}
	}
}
