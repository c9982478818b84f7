package com.meltetra.project.oem.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.IConnectionService;
import com.meltetra.project.oem.database.AddFriendDao;
import com.meltetra.project.oem.database.ContactDao;
import com.meltetra.project.oem.database.JoinRequestDao;
import com.meltetra.project.oem.database.MessageDao;
import com.meltetra.project.oem.database.table.AddFriendTable;
import com.meltetra.project.oem.database.table.MessageTable;
import com.meltetra.project.oem.database.table.RecentMessageTable;
import com.meltetra.project.oem.database.table.ReqJoinTable;
import com.meltetra.project.oem.utils.UserConfig;
import com.ralsaria.framework2.utils.AppInitializer;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.ReqGroup;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.ServerStandIn;

/**
 * The service against the server stand-in, started in this process: logging in, and what arrives
 * from the server kept where the screens read it. Conscrypt, which Robolectric puts first among
 * the security providers, cannot do the stream's TLS on this host; the JDK's provider does.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class ServiceLayerTest {

	private static final int XMPP_PORT = 15222;
	private static ServerStandIn server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ServerStandIn.start(ServerStandIn.DATA, new File("target/service-test-server"), XMPP_PORT, 12121, 14134);
	}

	@AfterClass
	public static void stopServer() {
		ServerStandIn.stop();
	}

	@After
	public void logout() {
		BeemService.close();
		UserConfig.clear();
	}

	/** Logs in as the login screen does: its four fields saved, the service bound, connect, login. */
	private ConnectionImpl login(String loginName, String password) throws Exception {
		UserConfig.clearLoginConfig();
		AppInitializer.getPrefsHelper().savePref("login_name", loginName);
		AppInitializer.getPrefsHelper().savePref("login_pwd", password);
		AppInitializer.getPrefsHelper().savePref("host", "127.0.0.1");
		AppInitializer.getPrefsHelper().savePref("port", String.valueOf(XMPP_PORT));
		// The binder comes from onBind and is cast to ConnectionImpl so that the tests can call
		// login and getErrorMessage.
		BeemService service = Robolectric.setupService(BeemService.class);
		IConnectionService binder = IConnectionService.ConnectionServiceStub.asInterface(
				service.onBind(new Intent(BeemService.SERVICE_ACTION)));
		ConnectionImpl connection = (ConnectionImpl) binder.createConnection();
		// Only the connect is asserted here; login is left to each test, so the wrong-password
		// test can watch a login fail after a good connect.
		assertTrue(connection.connect());
		return connection;
	}

	/**
	 * Calls check up to 100 times with 100 ms sleeps in between, about 10 s in all, and returns
	 * the first non-null result or fails. An exception from check ends the wait at once.
	 */
	private static <T> T waitFor(Callable<T> check) throws Exception {
		for (int i = 0; i < 100; i++) {
			T result = check.call();
			if (result != null) {
				return result;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nothing arrived");
	}

	private static RecentMessageTable recentRow(final String jid) throws Exception {
		return waitFor(new Callable<RecentMessageTable>() {
			public RecentMessageTable call() {
				// A new ContactDao scans the whole contact list on each poll for an exact jid
				// match; null means the row is not there yet.
				for (RecentMessageTable row : new ContactDao(BeemApplication.getContext().getHelper()).getContactList()) {
					if (row.getJid().equals(jid)) {
						return row;
					}
				}
				return null;
			}
		});
	}

	@Test
	public void loginKeepsTheUsersValues() throws Exception {
		assertTrue(login("bob", "bob123").login());

		assertTrue(BeemService.isConnection());
		assertEquals("bob@127.0.0.1", UserConfig.getJid());
		assertEquals("Bob Li", UserConfig.getUserName());
		assertTrue(UserConfig.getPid().length() > 0);
		assertTrue(UserConfig.getImPwd().length() > 0);
	}

	@Test
	public void wrongPasswordGivesTheServersMessage() throws Exception {
		ConnectionImpl connection = login("bob", "nope");

		assertFalse(connection.login());
		assertEquals("Wrong password", connection.getErrorMessage());
		assertFalse(BeemService.isConnection());
	}

	@Test
	public void messageFromAnotherUserIsKeptUnread() throws Exception {
		assertTrue(login("alice", "alice123").login());

		server.command("say bob alice see you at ten");

		List<MessageTable> unread = waitFor(new Callable<List<MessageTable>>() {
			public List<MessageTable> call() {
				List<MessageTable> rows = new MessageDao(BeemApplication.getContext().getHelper()).getUnreadMessage("bob@127.0.0.1");
				// An empty list is turned into null so that waitFor keeps polling.
				return rows.isEmpty() ? null : rows;
			}
		});
		assertEquals(1, unread.size());
		assertTrue(unread.get(0).getContent().contains("see you at ten"));
		// A chat from a user gives a recent row of type 0.
		assertEquals("0", recentRow("bob@127.0.0.1").getType());
	}

	@Test
	public void requestsFromAnotherUserBecomeRequestRows() throws Exception {
		assertTrue(login("alice", "alice123").login());
		// A second, plain Smack client logs in as dave with resource test and sends two packets: a
		// subscribe presence and a chat carrying a ReqGroup node.
		XMPPConnection dave = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", XMPP_PORT));
		dave.connect();
		dave.login("dave", "dave123", "test");
		try {
			Presence subscribe = new Presence(Presence.Type.subscribe);
			subscribe.setTo("alice@127.0.0.1");
			dave.sendPacket(subscribe);
			Message join = new Message("alice@127.0.0.1", Message.Type.chat);
			join.setBody("申请加入");
			ReqGroup group = new ReqGroup();
			group.setGroupjid("sales@conference.127.0.0.1");
			group.setGroupname("Sales team");
			join.setmReqGroupNode(group);
			dave.sendPacket(join);

			// Each request becomes a recent row under a fixed name rather than dave's jid: type 4
			// for the friend request and type 5 for the join request.
			assertEquals("4", recentRow("wiseucaddfriend").getType());
			assertEquals("5", recentRow("wiseucreqjoin").getType());
		} finally {
			// The disconnect sits in finally so that dave's connection closes even when a wait
			// fails.
			dave.disconnect();
		}
		// The requests also land in their own tables: dave as the friend request's other jid, and
		// the group's jid in the join row.
		List<AddFriendTable> friends = new AddFriendDao(BeemApplication.getContext().getHelper()).getAddFriendlist();
		assertEquals("dave@127.0.0.1", friends.get(0).getOther_jid());
		List<ReqJoinTable> joins = new JoinRequestDao(BeemApplication.getContext().getHelper()).getReqJoinlist();
		assertEquals("sales@conference.127.0.0.1", joins.get(0).getGroupjid());
		// A join request is not a message of the conversation.
		assertTrue(new MessageDao(BeemApplication.getContext().getHelper()).getUnreadMessage("dave@127.0.0.1").isEmpty());
	}

	@Test
	public void noticeIsKeptAsARecentRowOfItsType() throws Exception {
		assertTrue(login("alice", "alice123").login());

		// A notice to alice becomes a recent row under wiseucnotice with type 3.
		server.command("notice alice Holiday|The office is closed on Friday");

		assertEquals("3", recentRow("wiseucnotice").getType());
	}
}
