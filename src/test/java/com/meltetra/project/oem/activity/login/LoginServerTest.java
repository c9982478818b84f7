package com.meltetra.project.oem.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MenuItem;

import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.home.MeltetraHome;
import com.meltetra.project.oem.database.DatabaseHelper;
import com.meltetra.project.oem.database.RecordDao;
import com.meltetra.project.oem.utils.UserConfig;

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

/** Logging in from the phone against the server stand-in, and coming back to home on a later start. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContext.class)
public class LoginServerTest {
	private static final int XMPP_PORT = 15223;
	private final Application app = RuntimeEnvironment.getApplication();
	private Device phone;

	@BeforeClass
	public static void startServer() throws Exception {
		ServerStandIn.start(ServerStandIn.DATA, new File("target/login-test-server"), XMPP_PORT, 12122, 14135);
	}

	@AfterClass
	public static void stopServer() {
		ServerStandIn.stop();
	}

	@Before
	public void switchOn() {
		phone = new Device(new PrintStream(new ByteArrayOutputStream(), true));
		phone.quietMillis = 300;
	}

	@After
	public void switchOff() {
		phone.off();
		BeemService.close();
		DatabaseHelper.getHelper(app).close();
	}

	private void logIn(String user, String password) {
		phone.start(null);
		phone.type("account_username", user);
		phone.type("account_password", password);
		phone.type("account_server", "127.0.0.1");
		phone.tap("serverclick");
		phone.type("account_port", String.valueOf(XMPP_PORT));
		phone.tap("next");
		phone.answer("allow");
	}

	@Test
	public void aLoginOpensHomeWithItsThreeTabsAndItsMenu() {
		logIn("alice", "alice123");
		assertTrue(phone.follow("MeltetraHome"));
		assertEquals(app.getString(R.string.app_name) + "-Alice Wang", phone.top().getTitle().toString());
		assertEquals("alice", new RecordDao(DatabaseHelper.getHelper(app))
				.queryForId(UserConfig.getPid() + ";127.0.0.1").getLoginName());
		for (String tab : new String[] { "消息", "联系人", "办公" }) {
			assertNotNull(tab, phone.find(tab));
		}
		phone.tap("联系人");
		assertNotNull(phone.find("组织架构"));
		MenuItem more = phone.menu().getItem(0);
		assertEquals("设置", more.getSubMenu().getItem(0).getTitle());
		assertEquals("退出", more.getSubMenu().getItem(1).getTitle());
	}

	@Test
	public void aWrongPasswordIsShownAndTheLoginScreenStays() {
		logIn("alice", "wrong");
		assertTrue(phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 30000));
		assertTrue(phone.top() instanceof LoginActivity);
		assertTrue(phone.find("next").isClickable());
	}

	@Test
	public void aStartAfterExitGoesStraightHomeAndConnectsAgain() {
		logIn("bob", "bob123");
		phone.follow("MeltetraHome");
		phone.menu("退出");
		assertTrue(phone.ended());
		phone.start(null);
		assertTrue(phone.follow("MeltetraHome"));
		assertTrue(phone.top() instanceof MeltetraHome);
		assertTrue(phone.waitFor(BeemService::isConnection, 30000));
		assertEquals("bob@127.0.0.1", UserConfig.getJid());
	}
}
