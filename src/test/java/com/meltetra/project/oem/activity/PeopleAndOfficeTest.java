/*
 * Drives a simulated phone (Device) through the app's people and office screens against a
 * ServerStandIn started once for the whole class. Each test logs a user in through logIn, pushes
 * server-side events with server.command, taps views found by id name or visible text, and polls
 * with waitFor until the screen reacts. The server and its data are shared by all tests, so a test
 * that changes that data puts it back in a finally block. A new phone is built before each test,
 * and the phone, the service and the database helper are closed after it, so every test starts
 * logged out.
 */
package com.meltetra.project.oem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.home.MeltetraHome;
import com.meltetra.project.oem.activity.login.LoginActivity;
import com.meltetra.project.oem.activity.login.LoginJobsTest;
import com.meltetra.project.oem.activity.org.OrganizationalStructureActivity;
import com.meltetra.project.oem.database.DatabaseHelper;
import com.meltetra.project.oem.utils.organization.OrgXmlFileManager;
import com.meltetra.project.oem.utils.SelectionCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import phone.Device;
import phone.PhoneContext;
import standin.ServerStandIn;

/** Forced logout, friend requests, profiles, office badges and friend search, from the phone against the server stand-in. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContext.class)
public class PeopleAndOfficeTest {
	/**
	 * Every login and every second client connection here uses this port, so it must match the
	 * XMPP port passed to ServerStandIn.start.
	 */
	private static final int XMPP_PORT = 15226;
	/**
	 * Static so that the one server from startServer serves every test;
	 * aViewRangeOfNoKnownDepartmentShowsNone changes its company data and restores it afterwards.
	 */
	private static ServerStandIn server;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replaced before each test by switchOn and switched off by switchOff.
	 */
	private Device phone;

	@BeforeClass
	public static void startServer() throws Exception {
		// Runs once before any test, with its files under target/people-test-server; what the
		// server stores persists from test to test.
		server = ServerStandIn.start(ServerStandIn.DATA, new File("target/people-test-server"), XMPP_PORT, 12126, 14138);
	}

	@AfterClass
	public static void stopServer() {
		ServerStandIn.stop();
	}

	@Before
	public void switchOn() {
		// The device's printed log goes into an in-memory buffer that nothing reads back.
		phone = new Device(new PrintStream(new ByteArrayOutputStream(), true));
		phone.quietMillis = 300;
	}

	private void logIn(String user) {
		// Waits get a 60000 ms ceiling for the login itself, then the ceiling drops to 20000 ms
		// for the rest of the test.
		phone.maxMillis = 60000;
		// Passwords follow the pattern user plus "123", so alice logs in with alice123, the same
		// pair the second client in the first test uses.
		LoginJobsTest.logIn(phone, user, user + "123", XMPP_PORT);
		phone.follow("MeltetraHome");
		// Fails the test unless BeemService reports a connection within 30 s of reaching
		// MeltetraHome.
		assertTrue(phone.waitFor(BeemService::isConnection, 30000));
		phone.maxMillis = 20000;
	}

	@After
	public void switchOff() {
		// Runs after each test, pass or fail, so no session, service or open database carries into
		// the next test.
		phone.off();
		BeemService.close();
		DatabaseHelper.getHelper(app).close();
	}

	private String text(String view) {
		// Fails with a cast exception when the view is not a TextView, and with a
		// NullPointerException when find returns null.
		return ((TextView) phone.find(view)).getText().toString();
	}

	@Test
	public void aSecondLoginSendsTheFirstPhoneToTheLoginScreenWithoutItsPassword() throws Exception {
		logIn("alice");
		// A separate XMPP client logs in as alice with the phone's own credentials; the phone is
		// expected to be sent back to LoginActivity.
		XMPPConnection second = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", XMPP_PORT));
		second.connect();
		second.login("alice", "alice123", "AndroidIM");
		try {
			assertTrue(phone.waitFor(() -> phone.top() instanceof LoginActivity, 30000));
			assertEquals(app.getString(R.string.login_conflict), ShadowToast.getTextOfLatestToast());
			// The password field is expected to be empty after the forced logout, so tapping next
			// yields the password_hit toast instead of a login.
			assertEquals("", text("account_password"));
			phone.tap("next");
			assertEquals(app.getString(R.string.password_hit), ShadowToast.getTextOfLatestToast());
		} finally {
			// Closes the second session even when an assertion fails, so it does not stay on the
			// shared server.
			second.disconnect();
		}
	}

	@Test
	public void friendRequestsFromTheConsoleAreAcceptedOrRefused() {
		logIn("alice");
		// Two requests from the server console, one from dave and one from jack, both to alice.
		server.command("friend dave alice");
		server.command("friend jack alice");
		assertTrue(phone.waitFor(() -> phone.find("新的朋友") != null, 20000));
		phone.tap("新的朋友");
		phone.follow("AddFriendActivity");
		// A "#2" suffix names the second view with that id, so this waits for both request rows.
		assertTrue(phone.waitFor(() -> phone.find("addfriend_item_username#2") != null, 10000));
		// The rows can arrive in either order, so daves gets Dave's suffix and jacks the other
		// one; if the first row reads Jack Zhou, daves is "#2" and jacks is "".
		String daves = text("addfriend_item_username").equals("Dave Chen") ? "" : "#2", jacks = daves.isEmpty() ? "#2" : "";
		assertEquals("Jack Zhou", text("addfriend_item_username" + jacks));
		phone.tap("btn_addfriend_accept" + daves);
		// Waiting for the first result view ensures the accept was handled before the refuse tap.
		assertTrue(phone.waitFor(() -> phone.find("addfriend_item_result") != null, 10000));
		phone.tap("btn_addfriend_refuse"); // Jack's row, the one still asking
		// Both rows show a result once the refuse has gone through, and each result text is then
		// checked against its row.
		assertTrue(phone.waitFor(() -> phone.find("addfriend_item_result#2") != null, 10000));
		assertEquals(app.getString(R.string.accept_addfriend_request), text("addfriend_item_result" + daves));
		assertEquals(app.getString(R.string.refuse_addfriend_request), text("addfriend_item_result" + jacks));
		phone.back();
		phone.tap("联系人");
		phone.tap("好友");
		phone.follow("ContactListActivity");
		// Back on the home page, the friends list must show the accepted Dave and must not show
		// the refused Jack.
		assertTrue(phone.waitFor(() -> phone.find("Dave Chen") != null, 10000));
		assertNull(phone.find("Jack Zhou"));
	}

	/** The status chosen on the account screen is the one ticked when the screen opens again. */
	@Test
	public void theStatusChosenStaysTicked() {
		logIn("bob");
		// Busy comes first, then online, so each pass changes the status the previous pass left
		// behind; bob ends the test online.
		for (String status : new String[] { "radio_busy", "radio_online" }) {
			AccountManagerActivity.startAccountManagerActivity(phone.top());
			phone.follow("AccountManagerActivity");
			phone.tap(status);
			phone.back();
			// A freshly opened account screen must read the stored status back and tick the
			// matching radio button.
			AccountManagerActivity.startAccountManagerActivity(phone.top());
			phone.follow("AccountManagerActivity");
			assertTrue(((RadioButton) phone.find(status)).isChecked());
			phone.back();
		}
	}

	/** The organisation's path list shows the departments of the path alone. */
	@Test
	public void theOrganisationPathListShowsItsDepartments() {
		logIn("dave");
		phone.tap("联系人");
		phone.tap("组织架构");
		phone.follow("OrganizationalStructureActivity");
		// Waits up to 20 s for the Engineering department row before tapping into it.
		assertTrue(phone.waitFor(() -> phone.find("Engineering") != null, 20000));
		phone.tap("Engineering");
		assertTrue(phone.waitFor(() -> phone.find("Carol Zhang") != null, 10000));
		// Tapping the title path opens the org_chooseHistory_list of path entries.
		phone.tap("org_title_path_layout");
		assertEquals("Engineering", text("orgDeptName#2"));
		ListView paths = (ListView) phone.find("org_chooseHistory_list");
		// After one step into Engineering the list holds two entries, and each must hide its
		// orgUserLayOut part.
		assertEquals(2, paths.getChildCount());
		for (int k = 0; k < paths.getChildCount(); k++)
			assertEquals(View.GONE, paths.getChildAt(k).findViewById(R.id.orgUserLayOut).getVisibility());
	}

	/** Without the organisation file the screen, closed at once or after a pull and back, closes without a crash. */
	@Test
	public void theOrganisationScreenWithoutItsFileCloses() {
		logIn("dave");
		// Creating and destroying the screen once is enough for the organisation file to appear on
		// disk, which the next line waits up to 20 s for.
		Robolectric.buildActivity(OrganizationalStructureActivity.class).create().destroy();
		assertTrue(phone.waitFor(() -> new OrgXmlFileManager().getOrgXMLFile().exists(), 20000));
		// Deleting the file sets up the missing-file case; the assertion fails if the delete does
		// not succeed.
		assertTrue(new OrgXmlFileManager().getOrgXMLFile().delete());
		phone.tap("联系人");
		phone.tap("组织架构");
		phone.follow("OrganizationalStructureActivity");
		assertTrue(phone.waitFor(() -> app.getString(R.string.org_file_not_found).equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Pulls the list down with no file, then goes back; MeltetraHome on top shows the screen
		// closed without a crash.
		phone.swipe("org_list", "down");
		phone.back();
		assertTrue(phone.top() instanceof MeltetraHome);
	}

	/** A view range naming no department of the file shows an empty organisation. */
	@Test
	public void aViewRangeOfNoKnownDepartmentShowsNone() {
		// Set before the login so the session starts with range "99"; the finally block sets it
		// back to "".
		server.company.byLogin("hank").range = "99";
		try {
			logIn("hank");
			phone.tap("联系人");
			phone.tap("组织架构");
			phone.follow("OrganizationalStructureActivity");
			phone.settle();
			// The screen must still be open after settling, and its org_list must hold zero rows.
			assertFalse(phone.ended());
			assertEquals(0, ((ListView) phone.find("org_list")).getCount());
		} finally {
			server.company.byLogin("hank").range = "";
			SelectionCache.getInstance().clear(); // the range outlives the test in this process
		}
	}

	@Test
	public void aProfileShowsTheCityAndTheGender() {
		logIn("alice");
		// Opens dave's profile by his JID from alice's session.
		PersonalInfoActivity.startPersonalInfoActivity(phone.top(), "dave@127.0.0.1");
		phone.follow("PersonalInfoActivity");
		assertEquals("北京市朝阳区", text("TextViewcity"));
		assertEquals("男", text("TextViewxb"));
	}

	@Test
	public void openingANoticeApprovalOrVoteRowClearsItsBadge() {
		logIn("bob");
		for (String kind : new String[] { "notice", "approval", "vote" }) {
			// Sends one notice, one approval and one vote to bob, each with the body
			// "Title|Content".
			server.command(kind + " bob Title|Content");
		}
		// A third badge view appears once all three rows carry a badge.
		assertTrue(phone.waitFor(() -> phone.find("rencent_item_textimage_tv#3") != null, 20000));
		for (String row : new String[] { "您收到通知公告消息", "您有新的审批需处理", "您有新的电子投票" }) {
			phone.tap(row);
			// Each tap must open a new screen before back returns to the list.
			assertTrue(phone.follow(null));
			phone.back();
		}
		// Passes only when no badge view is left, i.e. each of the three rows was cleared by being
		// opened.
		assertTrue(phone.waitFor(() -> phone.find("rencent_item_textimage_tv") == null, 10000));
	}

	@Test
	public void theFriendsListSearchesFriendsAndOpensTheChat() {
		logIn("alice");
		server.command("friend ivy alice");
		// Unlike the other waits its result is not asserted; the wait for the accept button that
		// follows catches a miss.
		phone.waitFor(() -> phone.find("新的朋友") != null, 20000);
		phone.tap("新的朋友");
		phone.follow("AddFriendActivity");
		assertTrue(phone.waitFor(() -> phone.find("btn_addfriend_accept") != null, 10000));
		phone.tap("btn_addfriend_accept");
		phone.back();
		phone.tap("联系人");
		phone.tap("好友");
		phone.follow("ContactListActivity");
		// Search is reached through the options menu item titled search_contacts.
		assertTrue(phone.menu(app.getString(R.string.search_contacts)));
		phone.follow("SearchActivity");
		// Typing "ivy" must list the accepted friend as "Ivy Sun", whose row then opens the
		// private chat.
		phone.type("selectEdit", "ivy");
		assertEquals("Ivy Sun", text("text_name"));
		phone.tap("text_name");
		assertTrue(phone.follow("PrivateChatActivity"));
	}
}
