/*
 * Tests the private, room, file, share and location screens of the chat in Robolectric against a
 * ServerStandIn started once per class. Alice logs in one of two ways: loginAlice binds
 * BeemService directly and registers its binder for every later bind, while alicesPhone goes
 * through the login screen on a Device, which needs the PhoneContext shadows. Other users are
 * played by console "say" commands or by plain XMPPConnection clients, and console captures what a
 * server command prints so the server's message history can be checked. The static waitFor idles
 * the main looper between polls. The app's database and the server history outlive each test, so
 * each test uses its own peer or looks for its own text.
 */
package com.meltetra.project.oem.activity.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.ChatMessage;
import com.meltetra.project.oem.IConnectionService;
import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.LocationShareActivity;
import com.meltetra.project.oem.activity.TransmitActivity;
import com.meltetra.project.oem.activity.login.LoginJobsTest;
import com.meltetra.project.oem.database.ContactDao;
import com.meltetra.project.oem.database.MessageDao;
import com.meltetra.project.oem.database.table.RecentMessageTable;
import com.meltetra.project.oem.database.table.MessageTable;
import com.meltetra.project.oem.service.ConnectionImpl;
import com.meltetra.project.oem.utils.FileStatus;
import com.meltetra.project.oem.utils.MessageType;
import com.meltetra.project.oem.utils.UserConfig;
import com.ralsaria.framework2.ui.superlistview.SuperListview;
import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.core.PoiItem;
import com.android.internal.view.menu.MenuBuilder;
import com.ralsaria.framework2.utils.AppInitializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.FileNode;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import phone.Device;
import phone.PhoneContext;
import standin.ServerStandIn;

/**
 * The chat windows against the server stand-in, started in this process.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class ChatWindowTest {

	private static final int XMPP_PORT = 15223;
	private static final int FTP_PORT = 12122;
	private static ServerStandIn server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ServerStandIn.start(ServerStandIn.DATA, new File("target/chat-test-server"), XMPP_PORT, FTP_PORT, 14135);
	}

	@AfterClass
	public static void stopServer() {
		ServerStandIn.stop();
	}

	@After
	public void logout() {
		// After each test the service is closed and UserConfig is cleared, so the next login
		// starts from nothing.
		BeemService.close();
		UserConfig.clear();
	}

	/** Logs alice in as the login screen does, and lets activities bind the running service. */
	private void loginAlice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Drops the previous login config before the preferences the service reads are saved.
		UserConfig.clearLoginConfig();
		AppInitializer.getPrefsHelper().savePref("login_name", "alice");
		AppInitializer.getPrefsHelper().savePref("login_pwd", "alice123");
		AppInitializer.getPrefsHelper().savePref("host", "127.0.0.1");
		AppInitializer.getPrefsHelper().savePref("port", String.valueOf(XMPP_PORT));
		// what the login screen reads from the server's config file
		AppInitializer.getPrefsHelper().savePref("ftp_host", "127.0.0.1");
		AppInitializer.getPrefsHelper().savePref("ftp_port", String.valueOf(FTP_PORT));
		// setupService creates the service, onBind with SERVICE_ACTION returns its binder, and
		// asInterface turns that into the connection service whose connection is cast to
		// ConnectionImpl.
		BeemService service = Robolectric.setupService(BeemService.class);
		IBinder binder = service.onBind(new Intent(BeemService.SERVICE_ACTION));
		ConnectionImpl connection = (ConnectionImpl) IConnectionService.ConnectionServiceStub.asInterface(binder)
				.createConnection();
		// Both connect and login must succeed, or the test stops here.
		assertTrue(connection.connect());
		assertTrue(connection.login());
		// Makes every later bindService to BeemService in this application receive this logged-in
		// binder instead of a new service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeemService.class), binder);
	}

	/**
	 * Polls up to 100 times, 100 ms apart, so about 10 s plus the checks; each round first runs
	 * the main looper's pending tasks. A null result means not yet, which is why callers map a
	 * false condition to null; on timeout it throws an AssertionError.
	 */
	private static <T> T waitFor(Callable<T> check) throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T result = check.call();
			if (result != null) {
				return result;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nothing happened");
	}

	private static String serverHistory() {
		// The server's "messages" command prints the history that sent texts are looked for in.
		return console("messages");
	}

	/** What a console command prints. */
	private static String console(String command) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out is swapped for a buffer only around the command and restored in finally even
		// when the command throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			server.command(command);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void sentTextGoesToTheChatSessionAndTheList() throws Exception {
		loginAlice();
		// A bare Activity acts as the caller; startPrivateChatActivity only records its intent,
		// which then builds the chat screen.
		Activity contacts = Robolectric.buildActivity(Activity.class).setup().get();
		PrivateChatActivity.startPrivateChatActivity(contacts, "bob@127.0.0.1", "Bob Li");
		Intent intent = shadowOf(contacts).getNextStartedActivity();
		final PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
		assertEquals("Bob Li", chat.getTitle().toString());
		// Waits until the helper has a chat session, which the getMessages call below reads.
		waitFor(() -> chat.chatHelper.getChat());

		((EditText) chat.findViewById(R.id.et_content)).setText("see you at ten");
		((CheckBox) chat.findViewById(R.id.cb_voice_or_send)).performClick();

		final ListAdapter rows = ((SuperListview) chat.findViewById(R.id.refresh_list)).getList().getAdapter();
		// Exactly one row is expected in the list for the one text sent.
		MessageTable row = waitFor(() -> rows.getCount() == 1 ? (MessageTable) rows.getItem(0) : null);
		assertTrue(row.getContent().contains("see you at ten"));
		// The input box must be empty once the text is sent.
		assertEquals("", ((EditText) chat.findViewById(R.id.et_content)).getText().toString());
		ChatMessage sent = chat.chatHelper.getChat().getMessages().get(0);
		assertEquals("see you at ten", sent.getBody());
		// parcelled as a binder call does, though it has no duration
		Parcel parcel = Parcel.obtain();
		// Writes the message and rewinds to position 0 before reading it back through CREATOR, so
		// only the body is compared.
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals("see you at ten", ChatMessage.CREATOR.createFromParcel(parcel).getBody());
		// The text in the server's history shows it actually left the phone.
		waitFor(() -> serverHistory().contains("see you at ten") ? true : null);
		// The recent-messages row for bob is named after the display name passed when the chat was
		// opened.
		assertEquals("Bob Li", recentRow("bob@127.0.0.1").getUsername());
	}

	/** Opened from the message list, before the groups screen has listed the user's rooms. */
	@Test
	public void roomWindowKeepsASentTextBeforeTheRoomsAreListed() throws Exception {
		loginAlice();
		Activity messages = Robolectric.buildActivity(Activity.class).setup().get();
		RoomChatActivity.startRoomChatActivity(messages, "sales@conference.127.0.0.1", "Sales team", "1");
		final RoomChatActivity chat = Robolectric.buildActivity(RoomChatActivity.class,
				shadowOf(messages).getNextStartedActivity()).setup().get();
		waitFor(() -> chat.chatHelper.getChat());

		((EditText) chat.findViewById(R.id.et_content)).setText("hello room");
		((CheckBox) chat.findViewById(R.id.cb_voice_or_send)).performClick();

		// Same check as the private chat: one row in the room's list, then the text in the server
		// history.
		final ListAdapter rows = ((SuperListview) chat.findViewById(R.id.refresh_list)).getList().getAdapter();
		MessageTable row = waitFor(() -> rows.getCount() == 1 ? (MessageTable) rows.getItem(0) : null);
		assertTrue(row.getContent().contains("hello room"));
		waitFor(() -> serverHistory().contains("hello room") ? true : null);
		assertEquals("Sales team", recentRow("sales@conference.127.0.0.1").getUsername());
	}

	/**
	 * Polls the contact list in the database until a row with exactly this JID appears and returns
	 * it.
	 */
	private static RecentMessageTable recentRow(String jid) throws Exception {
		return waitFor(() -> {
			for (RecentMessageTable row : new ContactDao(BeemApplication.getContext().getHelper()).getContactList())
				if (row.getJid().equals(jid))
					return row;
			return null;
		});
	}

	/** Each test talks to its own peer: the app's database outlives a test. */
	private PrivateChatActivity openChatWith(String jid, String name) throws Exception {
		// The chat screen is built from the intent a bare Activity recorded, then returned once
		// its session exists.
		Activity contacts = Robolectric.buildActivity(Activity.class).setup().get();
		PrivateChatActivity.startPrivateChatActivity(contacts, jid, name);
		PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class,
				shadowOf(contacts).getNextStartedActivity()).setup().get();
		waitFor(() -> chat.chatHelper.getChat());
		return chat;
	}

	private static ListAdapter rows(BaseChatActivity chat) {
		// The adapter of the list inside the chat's refresh_list, whose rows are MessageTable
		// items.
		return ((SuperListview) chat.findViewById(R.id.refresh_list)).getList().getAdapter();
	}

	/** A received "^SOS" shakes the open window, a typing notice shows in its title; the row is named after the sender. */
	@Test
	public void receivedSosAndTypingShowInTheOpenWindow() throws Exception {
		loginAlice();
		PrivateChatActivity chat = openChatWith("dave@127.0.0.1", "Dave Chen");

		// dave sends "^SOS" to alice through the server console while alice's window with him is
		// open.
		server.command("say dave alice ^SOS");

		waitFor(() -> rows(chat).getCount() == 1 ? true : null);
		// Waits until the chat_layout view has at least one animation recorded.
		waitFor(() -> shadowOf((android.view.View) chat.findViewById(R.id.chat_layout)).getAnimations().isEmpty() ? null : true);
		assertEquals("Dave Chen", recentRow("dave@127.0.0.1").getUsername());

		// dave joins as a separate client to send a composing notice with no body; the open
		// window's title must become 正在输入中.
		XMPPConnection dave = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", XMPP_PORT));
		dave.connect();
		dave.login("dave", "dave123", "pc");
		Message typing = new Message("alice@127.0.0.1", Message.Type.chat);
		typing.setIscomposing("1");
		dave.sendPacket(typing);
		waitFor(() -> chat.getTitle().toString().equals("正在输入中") ? true : null);
		dave.disconnect();
	}

	/** Messages kept while the user was offline all arrive at the login, each dated when it was sent. */
	@Test
	public void offlineMessagesAllArriveAndKeepTheirSendTime() throws Exception {
		// Waits until the server lists alice offline, so the following messages are kept for her
		// instead of delivered.
		waitFor(() -> console("users").contains("alice@127.0.0.1  dept 10  offline") ? true : null);
		server.command("say carol alice sent while you were away");
		// The time is taken right after the first of the three messages is sent.
		long sent = System.currentTimeMillis();
		server.command("say carol alice and a second");
		server.command("say carol alice and a third");
		// 1.5 s pass before the login, more than the 1000 ms tolerance below, so a row stamped at
		// arrival would fail the time check.
		Thread.sleep(1500);
		loginAlice();

		// Waits until the database holds at least three unread messages from carol.
		List<MessageTable> rows = waitFor(() -> {
			List<MessageTable> unread = new MessageDao(BeemApplication.getContext().getHelper()).getUnreadMessage("carol@127.0.0.1");
			return unread.size() < 3 ? null : unread;
		});
		// Only the first message's time is checked, since sent was taken just after it.
		for (MessageTable row : rows)
			if (row.getContent().contains("sent while you were away"))
				assertTrue(Math.abs(row.getCreateTime() - sent) < 1000);
	}

	/** A recent row swiped left opens its delete area while the home page stays; the area deletes the row. */
	@Test
	@Config(shadows = PhoneContext.class)
	public void aRecentRowSwipedLeftIsDeleted() throws Exception {
		Device phone = alicesPhone();
		server.command("say frank alice swipe me");
		try {
			assertTrue(phone.waitFor(() -> phone.find("swipe me") != null, 20000));
			phone.swipe("swipe me", "left");
			View row = phone.find("swipe me");
			// Climbs from the text view to the view directly under the ListView, which is the
			// whole row.
			while (!(row.getParent() instanceof ListView))
				row = (View) row.getParent();
			// A positive horizontal scroll means the row slid left to show its right-hand area.
			assertTrue(row.getScrollX() > 0);
			// The home ViewPager must still be on its first page, so the swipe moved the row and
			// not the page.
			assertEquals(0, ((ViewPager) phone.find("vp_main")).getCurrentItem());
			// Clicking item_right deletes the row; the wait below passes only once "swipe me" is
			// gone.
			row.findViewById(R.id.item_right).performClick();
			assertTrue(phone.waitFor(() -> phone.find("swipe me") == null, 10000));
		} finally {
			phone.off();
		}
	}

	/** A file sent while its chat is closed makes a recent row; opened, it downloads on a tap and ends at 已下载. A second file of the same name, without an extension, downloads beside the first under a new name. */
	@Test
	@Config(shadows = PhoneContext.class)
	public void aReceivedFileIsDownloadedToTheEnd() throws Exception {
		// The files are written under the server's upload/file folder, where the http URL built in
		// sendFile points.
		File folder = new File("target/chat-test-server/upload/file");
		folder.mkdirs();
		// 300000 zero bytes, matching the size sent in the first file message.
		Files.write(new File(folder, "report.txt").toPath(), new byte[300000]);
		Files.write(new File(folder, "notes").toPath(), new byte[1000]);
		Device phone = alicesPhone();
		XMPPConnection gina = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", XMPP_PORT));
		gina.connect();
		gina.login("gina", "gina123", "pc");
		// Three file messages with distinct uids: report.txt once and notes twice.
		sendFile(gina, "alice@127.0.0.1", "report.txt", 300000, "file-for-alice");
		sendFile(gina, "alice@127.0.0.1", "notes", 1000, "notes-for-alice");
		sendFile(gina, "alice@127.0.0.1", "notes", 1000, "notes-again-for-alice");
		try {
			assertTrue(phone.waitFor(() -> phone.find("Gina Wu") != null, 20000));
			// Opens the chat from the recent row's item_left part.
			phone.tap("item_left");
			phone.follow("PrivateChatActivity");
			// Waits for report.txt and a third file row, so all three messages are listed.
			assertTrue(phone.waitFor(() -> phone.find("report.txt") != null && phone.find("filename_text#3") != null, 20000));
			String report = fileRow(phone, "report.txt");
			phone.tap("file_msg_part" + report);
			// The wait is not asserted; settle runs first and the assertion after it checks the
			// final status.
			phone.waitFor(() -> FileStatus.downloaded.getStatus().equals(text(phone, "file_status_text" + report)), 20000);
			phone.settle();
			assertEquals(FileStatus.downloaded.getStatus(), text(phone, "file_status_text" + report));
			String last = null;
			// Taps and waits for each of the other two rows, skipping the one already downloaded;
			// last keeps the suffix of the last row tapped.
			for (String row : new String[] { "", "#2", "#3" }) {
				if (row.equals(report))
					continue;
				phone.tap("file_msg_part" + row);
				phone.waitFor(() -> FileStatus.downloaded.getStatus().equals(text(phone, "file_status_text" + row)), 20000);
				last = row;
			}
			phone.settle();
			assertEquals(FileStatus.downloaded.getStatus(), text(phone, "file_status_text" + last));
			// The last notes row must show a name beginning with "notes-" rather than plain
			// "notes".
			assertTrue(text(phone, "filename_text" + last).startsWith("notes-"));
		} finally {
			gina.disconnect();
			phone.off();
		}
	}

	/** A file fetched by ftp (its message names no http) opens from where it was saved; one the server lacks ends at 下载失败, not at 已下载. */
	@Test
	@Config(shadows = PhoneContext.class)
	public void aFileFetchedByFtpOpensFromWhereItWasSavedOrFails() throws Exception {
		// The folder matches the server directory "/shared" given to the second file below.
		File folder = new File("target/chat-test-server/ftp/shared");
		folder.mkdirs();
		Files.write(new File(folder, "minutes.txt").toPath(), "the minutes".getBytes());
		Device phone = alicesPhone();
		XMPPConnection hank = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", XMPP_PORT));
		hank.connect();
		hank.login("hank", "hank123", "pc");
		// The first file is marked ftp in a directory that does not exist; the second sets no file
		// type at all.
		FileNode file = new FileNode();
		file.setFileName("gone.txt");
		file.setOfflinefileType("ftp");
		file.setFileSize(1000);
		file.setServerDir("/no-such-folder");
		sendFile(hank, "alice@127.0.0.1", file, "ftp-gone-for-alice");
		file = new FileNode();
		file.setFileName("minutes.txt");
		file.setFileSize(11);
		file.setServerDir("/shared");
		sendFile(hank, "alice@127.0.0.1", file, "ftp-file-for-alice");
		try {
			assertTrue(phone.waitFor(() -> phone.find("Hank Sun") != null, 20000));
			phone.tap("Hank Sun");
			phone.follow("PrivateChatActivity");
			assertTrue(phone.waitFor(() -> phone.find("minutes.txt") != null && phone.find("gone.txt") != null, 20000));
			String gone = fileRow(phone, "gone.txt"), minutes = fileRow(phone, "minutes.txt");
			phone.tap("file_msg_part" + gone);
			// Waits for either final status, so a wrong success also ends the wait before the
			// assertion checks for the failure.
			phone.waitFor(() -> text(phone, "file_status_text" + gone).equals(FileStatus.downloaded.getStatus())
					|| text(phone, "file_status_text" + gone).equals(FileStatus.download_failed.getStatus()), 20000);
			phone.settle();
			assertEquals(FileStatus.download_failed.getStatus(), text(phone, "file_status_text" + gone));
			phone.tap("file_msg_part" + minutes);
			assertTrue(phone.waitFor(() -> FileStatus.downloaded.getStatus().equals(text(phone, "file_status_text" + minutes)), 20000));
			// A tap on a file already downloaded opens FIleDetailActivity, whose file_save_url
			// extra must name a file holding "the minutes".
			phone.tap("file_msg_part" + minutes);
			assertTrue(phone.follow("FIleDetailActivity"));
			String saved = phone.top().getIntent().getStringExtra("file_save_url");
			assertEquals("the minutes", new String(Files.readAllBytes(new File(saved).toPath())));
		} finally {
			hank.disconnect();
			phone.off();
		}
	}

	/** A picture inside a text is shown under its whole name (a quote and all); a tap on it opens it. */
	@Test
	@Config(shadows = PhoneContext.class)
	public void aPictureInATextOpensUnderItsNameOnATap() throws Exception {
		Device phone = alicesPhone();
		// The picture name inside the angle brackets contains a space and an apostrophe.
		server.command("say jack alice look <i@jack's desk.jpg>");
		try {
			assertTrue(phone.waitFor(() -> phone.find("Jack Zhou") != null, 20000));
			phone.tap("Jack Zhou");
			phone.follow("PrivateChatActivity");
			assertTrue(phone.waitFor(() -> phone.find("image_text_part") != null, 20000));
			phone.tap("image_text_part");
			assertTrue(phone.follow("BigImageActivity"));
			// The img_url extra must carry the whole name, apostrophe included.
			assertEquals("jack's desk.jpg", phone.top().getIntent().getStringExtra("img_url"));
		} finally {
			phone.off();
		}
	}

	/** The chat's history keeps the last 50 messages, also once the user has sent one among them. */
	@Test
	public void theChatHistoryKeepsTheLast50Messages() throws Exception {
		loginAlice();
		PrivateChatActivity chat = openChatWith("ivy@127.0.0.1", "Ivy Sun");
		// Fills the session with exactly 50 messages, note 1 to note 50, before alice sends
		// "noted".
		for (int i = 1; i <= 50; i++)
			server.command("say ivy alice note " + i);
		waitFor(() -> chat.chatHelper.getChat().getMessages().size() == 50 ? true : null);
		((EditText) chat.findViewById(R.id.et_content)).setText("noted");
		((CheckBox) chat.findViewById(R.id.cb_voice_or_send)).performClick();
		server.command("say ivy alice note 51");
		server.command("say ivy alice note 52");

		// Waits until the last message is note 52; the history must still hold exactly 50 after
		// alice's text and two more.
		List<ChatMessage> history = waitFor(() -> {
			List<ChatMessage> messages = chat.chatHelper.getChat().getMessages();
			return "note 52".equals(messages.get(messages.size() - 1).getBody()) ? messages : null;
		});
		assertEquals(50, history.size());
	}

	/** A file picked in the chat is uploaded, and its message tells the peer where to fetch it. */
	@Test
	@Config(shadows = PhoneContext.class)
	public void aFileSentFromTheChatIsFetchedWhereItsMessageSays() throws Exception {
		Device phone = alicesPhone();
		XMPPConnection gina = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", XMPP_PORT));
		gina.connect();
		gina.login("gina", "gina123", "pc");
		// A CopyOnWriteArrayList, because the listener adds from the connection's thread while the
		// test reads it.
		List<Message> received = new CopyOnWriteArrayList<>();
		gina.addPacketListener(packet -> received.add((Message) packet), new PacketTypeFilter(Message.class));
		// pom.xml is the file picked later; store returns the File whose bytes are compared with
		// what the URL serves.
		File file = phone.store("pom.xml");
		try {
			PrivateChatActivity.startPrivateChatActivity(phone.top(), "gina@127.0.0.1", "Gina Wu");
			phone.follow("PrivateChatActivity");
			phone.tap("cb_plus_sign");
			phone.tap("文件");
			phone.follow("FileChooserActivity");
			phone.tap("pom.xml");
			assertTrue(phone.waitFor(() -> !received.isEmpty(), 20000));
			// The first message gina receives carries the file node; its serverDir is opened as a
			// URL and must yield the same bytes.
			try (InputStream in = new URL(received.get(0).GetFileNode().getServerDir()).openStream()) {
				assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
			}
		} finally {
			gina.disconnect();
			phone.off();
		}
	}

	private static Device alicesPhone() {
		// Logs alice in through the login screen with a 60 s wait ceiling and waits for
		// MeltetraHome; the caller must switch the phone off.
		Device phone = new Device(new PrintStream(new ByteArrayOutputStream(), true));
		phone.maxMillis = 60000;
		LoginJobsTest.logIn(phone, "alice", "alice123", XMPP_PORT);
		phone.follow("MeltetraHome");
		return phone;
	}

	/** A file message as the app sends one after its upload, fetched over http from the stand-in's upload/file. */
	private static void sendFile(XMPPConnection from, String to, String name, int size, String uid) {
		// The offline full path and the server directory are the same http URL, and the file type
		// is "http".
		FileNode file = new FileNode();
		file.setFileName(name);
		file.setOfflineFullPath("http://127.0.0.1:14132/upload/file/" + name);
		file.setOfflinefileType("http");
		file.setFileSize(size);
		file.setServerDir(file.getOfflineFullPath());
		sendFile(from, to, file, uid);
	}

	private static void sendFile(XMPPConnection from, String to, FileNode file, String uid) {
		// The same message shape serves both the http and the ftp file messages: a chat message
		// carrying the node, a uid and "success".
		Message message = new Message(to, Message.Type.chat);
		message.SetFileNode(file);
		message.setUID(uid);
		message.setSuccessed("success");
		from.sendPacket(message);
	}

	private static String text(Device phone, String view) {
		// Throws when the view is missing or is not a TextView.
		return ((TextView) phone.find(view)).getText().toString();
	}

	/** The row ("" for the first, then "#2", "#3") of the file named name: messages of the same second may list in either order. */
	private static String fileRow(Device phone, String name) {
		// Tries the suffixes in order; if report.txt is the second file row, this returns "#2",
		// and if no row matches, it throws an AssertionError.
		for (String row : new String[] { "", "#2", "#3" })
			if (phone.find("filename_text" + row) != null && name.equals(text(phone, "filename_text" + row)))
				return row;
		throw new AssertionError(name + " is in no file row");
	}

	/** A text shared from another app (the manifest's ACTION_SEND) goes to the group chosen on the forward screen. */
	@Test
	public void sharedTextIsSentToTheChosenGroup() throws Exception {
		loginAlice();
		// A plain-text ACTION_SEND intent, as another app would send it.
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared note");
		TransmitActivity transmit = Robolectric.buildActivity(TransmitActivity.class, share).setup().get();
		ExpandableListView list = transmit.findViewById(R.id.list_transmit);
		// Waits until there are at least two groups and group 1 has a child.
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 1 && list.getExpandableListAdapter().getChildrenCount(1) > 0 ? true : null);

		// Calls the click handler directly for child 0 of group 1, with a null view and id 0.
		transmit.onChildClick(list, null, 1, 0, 0);

		// The room chat is built from the intent the forward screen started; the server history
		// must then show "[1] shared note".
		RoomChatActivity chat = Robolectric.buildActivity(RoomChatActivity.class,
				shadowOf(transmit).getNextStartedActivity()).setup().get();
		waitFor(() -> serverHistory().contains("[1] shared note") ? true : null);
	}

	/** A picture shared from another app's provider, which gives no file path, goes as a file to the chat chosen. */
	@Test
	public void sharedPictureWithoutAFilePathReachesTheChosenChatAsAFile() throws Exception {
		loginAlice();
		// A content URI with no file path behind it; the resolver is set to return the JPEG bytes
		// for it.
		Uri picture = Uri.parse("content://com.example.gallery/pictures/1");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 40 by 30 bitmap compressed to JPEG at quality 90.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picture,
				new ByteArrayInputStream(jpeg.toByteArray()));
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture);
		TransmitActivity transmit = Robolectric.buildActivity(TransmitActivity.class, share).setup().get();
		ExpandableListView list = transmit.findViewById(R.id.list_transmit);
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 1 && list.getExpandableListAdapter().getChildrenCount(1) > 0 ? true : null);

		transmit.onChildClick(list, null, 1, 0, 0);

		// The image_path extra must name a file on disk holding exactly the shared JPEG bytes.
		String path = shadowOf(transmit).getNextStartedActivity().getStringExtra("image_path");
		assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(new File(path).toPath()));
	}

	/**
	 * The place list shows once both the place search and the later reverse geocode have answered; the
	 * recenter button brings a dragged map back to the device's location, and the first row, the one
	 * selected, is the place sent.
	 */
	@Test
	public void locationShareShowsItsPlaceList() throws Exception {
		// Sets the location the map client reports.
		AMapLocationClient.setDeviceLocation(31.23, 121.47, "People's Square");
		LocationShareActivity share = Robolectric.buildActivity(LocationShareActivity.class).setup().get();

		// Waits until the place list is visible, then requires at least one place in it.
		waitFor(() -> share.findViewById(R.id.amap_listview).getVisibility() == View.VISIBLE ? true : null);
		ListView places = share.findViewById(R.id.amap_listview);
		assertTrue(places.getAdapter().getCount() > 0);

		View map = share.findViewById(R.id.mv_amap);
		// Down at x 50, then move and up at x 150, all at y 50: a 100-pixel drag of the map.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 50 : 150, 50, 0));
		shadowOf(Looper.getMainLooper()).idle();
		share.findViewById(R.id.amap_local_myself).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PoiItem first = (PoiItem) places.getAdapter().getItem(0);
		// The options menu is built by hand, and the send item is found by the drawable id used as
		// its item id.
		MenuBuilder menu = new MenuBuilder(share);
		share.onCreateOptionsMenu(menu);
		share.onOptionsItemSelected(menu.findItem(R.drawable.btn_send_location_selector));

		Intent sent = shadowOf(share).getResultIntent();
		// location_key lists the second coordinate given to setDeviceLocation first: 121.47, then
		// 31.23.
		assertEquals("121.47,31.23", sent.getStringExtra("location_key"));
		// The address in json_key must equal the snippet of the first place in the list.
		assertEquals(first.getSnippet(), JSON.parseObject(sent.getStringExtra("json_key")).getString("address"));
	}

	/** A voice note recorded on the phone reaches the server once (the receipt after its upload is the same note). */
	@Test
	@Config(shadows = PhoneContext.class)
	public void voiceNoteIsSentOnce() throws Exception {
		Device phone = alicesPhone();
		XMPPConnection bob = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", XMPP_PORT));
		bob.connect();
		bob.login("bob", "bob123", "pc");
		List<Message> received = new CopyOnWriteArrayList<>();
		bob.addPacketListener(packet -> received.add((Message) packet), new PacketTypeFilter(Message.class));
		// bob's text gives alice a recent row from which to open the chat.
		server.command("say bob alice say it");
		assertTrue(phone.waitFor(() -> phone.find("say it") != null, 20000));
		phone.tap("rencent_item_username");
		phone.follow("PrivateChatActivity");
		// The tap on cb_voice_or_send makes btn_voice available for the hold that follows.
		phone.tap("cb_voice_or_send");
		try {
			phone.hold("btn_voice", 2, null);
			// Splitting the history on "] name.mp3" gives one more piece than there are voice
			// entries, so one note yields two pieces.
			assertTrue(phone.waitFor(() -> serverHistory().split("\\] [^ ]*\\.mp3", -1).length > 1, 10000));
			// Two settles leave time for a duplicate to reach the server before the count must be
			// exactly 1.
			phone.settle();
			phone.settle();
			assertEquals(1, serverHistory().split("\\] [^ ]*\\.mp3", -1).length - 1);
			// texts waiting for bob from earlier tests carry an empty voice
			assertTrue(phone.waitFor(() -> received.stream().anyMatch(note -> !TextUtils.isEmpty(note.getAndroidvoice())), 10000));
			// Every received message that has a voice must carry the voice send type.
			for (Message note : received)
				if (!TextUtils.isEmpty(note.getAndroidvoice()))
					assertEquals(MessageType.voice.getType(), note.getMsendtype());
		} finally {
			bob.disconnect();
			phone.off();
		}
	}

	/** The roaming history brings a file sent from the user's other device (4.9KB written as its size). */
	@Test
	public void roamingHistoryKeepsAFileMessage() throws Exception {
		// alice's other device, logged in as "pc", sends plan.txt of 5000 bytes to bob, and the
		// server must log it before that device disconnects.
		XMPPConnection otherDevice = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", XMPP_PORT));
		otherDevice.connect();
		otherDevice.login("alice", "alice123", "pc");
		sendFile(otherDevice, "bob@127.0.0.1", "plan.txt", 5000, "roaming-file");
		waitFor(() -> serverHistory().contains("plan.txt") ? true : null);
		otherDevice.disconnect();
		loginAlice();
		// Set after the login and before the chat opens, to the port passed as the last argument
		// of ServerStandIn.start.
		AppInitializer.getPrefsHelper().savePref("zmq_address", "tcp://127.0.0.1:14135");

		PrivateChatActivity chat = openChatWith("bob@127.0.0.1", "Bob Li");

		// Waits until some row of bob's chat contains plan.txt.
		waitFor(() -> {
			for (int i = 0; i < rows(chat).getCount(); i++)
				if (((MessageTable) rows(chat).getItem(i)).getContent().contains("plan.txt"))
					return true;
			return null;
		});
	}
}
