package com.meltetra.project.oem.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.home.MeltetraHome;
import com.meltetra.project.oem.database.DatabaseHelper;
import com.meltetra.project.oem.database.RecordDao;
import com.meltetra.project.oem.database.table.UserTable;
import com.meltetra.project.oem.utils.UserConfig;
import com.ralsaria.framework2.utils.AppInitializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import phone.Device;
import phone.PhoneContext;
import standin.ServerStandIn;

/** The login screen's jobs, from the phone against the server stand-in. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContext.class)
public class LoginJobsTest {
	private static final int XMPP_PORT = 15223;
	private static ServerStandIn server;
	private final Application app = RuntimeEnvironment.getApplication();
	private Device phone;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ServerStandIn.start(ServerStandIn.DATA, new File("target/login-test-server"), XMPP_PORT, 12122, 14135);
	}

	@AfterClass
	public static void stopServer() {
		ServerStandIn.stop();
	}

	@Before
	public void switchOn() {
		// Each test gets a new Device, whose output goes to a buffer that nothing reads.
		phone = new Device(new PrintStream(new ByteArrayOutputStream(), true));
		phone.quietMillis = 300;
	}

	@After
	public void switchOff() {
		phone.off();
		BeemService.close();
		DatabaseHelper.getHelper(app).close();
	}

	/** Logs in from the login screen as a person does (the other jobs' tests start the same way). */
	public static void logIn(Device phone, String user, String password, int port) {
		// start(null) starts the app as its launcher would, not a named activity.
		phone.start(null);
		phone.type("account_username", user);
		phone.type("account_password", password);
		phone.type("account_server", "127.0.0.1");
		phone.tap("serverclick");
		phone.type("account_port", String.valueOf(port));
		phone.tap("next");
		// Permissions are asked after next, and allowing them lets the login go on.
		phone.answer("allow");
	}

	@Test
	public void aLoginOpensHomeWithItsThreeTabsAndItsMenu() {
		phone.maxMillis = 60000; // the first login of a run is slow: Robolectric instruments the classes it loads
		logIn(phone, "alice", "alice123", XMPP_PORT);
		assertTrue(phone.follow("MeltetraHome"));
		// Later waits are cut back to 20 s once the slow first login is over.
		phone.maxMillis = 20000;
		// The home title is the app name, a dash, and the display name the server holds for alice.
		assertEquals(app.getString(R.string.app_name) + "-Alice Wang", phone.top().getTitle().toString());
		assertEquals("alice", new RecordDao(DatabaseHelper.getHelper(app))
				.queryForId(UserConfig.getPid() + ";127.0.0.1").getLoginName());
		// Each tab is found by its label text.
		for (String tab : new String[] { "消息", "联系人", "办公" }) {
			assertNotNull(tab, phone.find(tab));
		}
		phone.tap("联系人");
		assertNotNull(phone.find("组织架构"));
		// The first menu item holds a submenu, and its first two titles are checked.
		MenuItem more = phone.menu().getItem(0);
		assertEquals("设置", more.getSubMenu().getItem(0).getTitle());
		assertEquals("退出", more.getSubMenu().getItem(1).getTitle());
	}

	/** A server whose config file has no LDAPAuthEnable line logs in without the LDAP check. */
	@Test
	public void aConfigFileWithoutTheLdapSettingLogsIn() {
		// The LDAPAuthEnable entry is removed from the shared company config, and finally puts the
		// removed value back, so later tests see the config unchanged even if this one fails.
		String ldap = server.company.config.remove("LDAPAuthEnable");
		try {
			logIn(phone, "alice", "alice123", XMPP_PORT);
			assertTrue(phone.follow("MeltetraHome"));
		} finally {
			server.company.config.put("LDAPAuthEnable", ldap);
		}
	}

	@Test
	public void aWrongPasswordIsShownAndTheLoginScreenStays() {
		logIn(phone, "alice", "wrong", XMPP_PORT);
		// The test waits up to 30 s for any toast, then checks that the login screen is still on
		// top and next can be clicked again.
		assertTrue(phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 30000));
		assertTrue(phone.top() instanceof LoginActivity);
		assertTrue(phone.find("next").isClickable());
	}

	@Test
	public void aStartAfterExitGoesStraightHomeAndConnectsAgain() {
		logIn(phone, "bob", "bob123", XMPP_PORT);
		phone.follow("MeltetraHome");
		// Exit ends the app; the new start(null) then opens MeltetraHome without the login screen,
		// and the service reconnects as bob on its own.
		phone.menu("退出");
		assertTrue(phone.ended());
		phone.start(null);
		assertTrue(phone.follow("MeltetraHome"));
		assertTrue(phone.top() instanceof MeltetraHome);
		assertTrue(phone.waitFor(BeemService::isConnection, 30000));
		assertEquals("bob@127.0.0.1", UserConfig.getJid());
	}

	/**
	 * Returns the text of the view that the device finds by this name.
	 */
	private String text(String view) {
		return ((TextView) phone.find(view)).getText().toString();
	}

	/**
	 * Builds a new DAO on the shared helper each time, so every query reads the table as it is
	 * now.
	 */
	private RecordDao accounts() {
		return new RecordDao(DatabaseHelper.getHelper(app));
	}

	@Test
	public void eachEmptyFieldShowsItsHintAfterThePermissionsAreAllowed() {
		// With every field empty, next and allow toast the account hint. Each field filled in turn
		// moves the toast on: a filled username gives the password hint, and a filled password
		// gives the host hint.
		phone.start(null);
		phone.tap("next");
		phone.answer("allow");
		assertEquals(app.getString(R.string.account_hit), ShadowToast.getTextOfLatestToast());
		phone.type("account_username", "alice");
		phone.tap("next");
		assertEquals(app.getString(R.string.password_hit), ShadowToast.getTextOfLatestToast());
		phone.type("account_password", "alice123");
		phone.tap("next");
		assertEquals(app.getString(R.string.host_hit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnknownServerIsReported() {
		phone.start(null);
		phone.type("account_username", "alice");
		phone.type("account_password", "alice123");
		// A name under the reserved .invalid domain never resolves, so the lookup fails.
		phone.type("account_server", "no-such-host.invalid");
		phone.tap("next");
		phone.answer("allow");
		assertTrue(phone.waitFor(() -> app.getString(R.string.server_not_found).equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertTrue(phone.top() instanceof LoginActivity);
		// The toast is reset so the second wait needs a new server-not-found toast rather than
		// seeing the first one.
		ShadowToast.reset();
		phone.type("account_server", "::1"); // an IPv6 address
		// No permission answer is given this time, because they were allowed above.
		phone.tap("next");
		assertTrue(phone.waitFor(() -> app.getString(R.string.server_not_found).equals(ShadowToast.getTextOfLatestToast()), 15000));
	}

	@Test
	public void deniedPermissionsAskAgainWithTheirReasonThenSendToTheAppSettings() {
		phone.start(null);
		phone.type("account_username", "alice");
		phone.tap("next");
		// A first deny gives no never-ask toast. The next tap shows the rationale dialog, found by
		// its text. OK followed by never then gives the never-ask toast.
		phone.answer("deny");
		assertFalse(ShadowToast.showedToast(app.getString(R.string.permission_neverask)));
		phone.tap("next");
		TextView reason = (TextView) phone.find(app.getString(R.string.permission_rationale));
		assertNotNull(reason);
		phone.answer("OK");
		phone.answer("never");
		assertEquals(app.getString(R.string.permission_neverask), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSavedAccountsListFillsTheFieldsAndForgetsADeletedOne() {
		// Two saved accounts in the pid;host id form; the drop-down shows alice as item_text and
		// bob as item_text#2.
		accounts().createOrUpdateEntity(new UserTable("1;127.0.0.1", "alice", "alice123", "127.0.0.1", "5222"));
		accounts().createOrUpdateEntity(new UserTable("2;127.0.0.9", "bob", "bob123", "127.0.0.9", "5222"));
		phone.start(null);
		phone.tap("select_username_image");
		assertEquals("alice", text("item_text"));
		assertEquals("bob", text("item_text#2"));
		phone.tap("bob");
		assertEquals("bob", text("account_username"));
		assertEquals("127.0.0.9", text("account_server"));
		// Picking bob fills the name and the server but leaves the password empty, although one is
		// saved.
		assertEquals("", text("account_password"));

		phone.tap("select_username_image");
		// Deleting the second row clears the username field and removes bob's row. The test waits
		// up to 5 s for the table to shrink, after which only alice remains and the reopened list
		// has no second row.
		phone.tap("delImage#2");
		assertEquals("", text("account_username"));
		phone.waitFor(() -> accounts().queryAll().size() == 1, 5000);
		assertEquals("alice", accounts().queryAll().get(0).getLoginName());
		phone.tap("select_username_image");
		assertNull(phone.find("item_text#2"));
	}

	@Test
	public void aForcedOfflineStartSaysWhyAndForgetsThePassword() {
		accounts().createOrUpdateEntity(new UserTable("1;127.0.0.1", "alice", "alice123", "127.0.0.1", "5222"));
		AppInitializer.getPrefsHelper().savePref("host", "127.0.0.1");
		AppInitializer.getPrefsHelper().savePref("user_id", "1");
		// The force_offline extra is shown as a toast. The screen keeps alice's name and empties
		// the password on screen and in her saved account.
		phone.start(new Intent(app, LoginActivity.class).putExtra("force_offline", "logged in elsewhere"));
		assertEquals("logged in elsewhere", ShadowToast.getTextOfLatestToast());
		assertEquals("alice", text("account_username"));
		assertEquals("", text("account_password"));
		assertEquals("", accounts().queryForId("1;127.0.0.1").getPassword());
	}

	@Test
	public void exitEndsTheAppAndKeepsTheLogin() {
		// With login_status true, start(null) goes to home without the login screen.
		AppInitializer.getPrefsHelper().savePref("login_status", true);
		phone.start(null);
		phone.follow("MeltetraHome");
		phone.menu("退出");
		assertTrue(phone.ended());
		assertNull(phone.top());
		// Exit leaves login_status true, so the next start goes home again.
		assertTrue(AppInitializer.getPrefsHelper().getPref("login_status", false));
	}
}
