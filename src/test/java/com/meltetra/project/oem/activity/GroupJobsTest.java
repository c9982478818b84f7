package com.meltetra.project.oem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.login.LoginJobsTest;
import com.meltetra.project.oem.database.DatabaseHelper;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.utils.organization.OrgXmlFileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import phone.Device;
import phone.PhoneContext;
import standin.Company;
import standin.ServerStandIn;

/** The groups' jobs, from the phone against the server stand-in (a fresh one each job, as jobs change the rooms). */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContext.class)
public class GroupJobsTest {
	private static final int XMPP_PORT = 15223;
	private static final String SALES = "sales@conference.127.0.0.1";
	private ServerStandIn server;
	private Device phone;

	@Before
	public void switchOn() throws Exception {
		server = ServerStandIn.start(ServerStandIn.DATA, new File("target/group-test-server"), XMPP_PORT, 12122, 14135);
		phone = new Device(new PrintStream(new ByteArrayOutputStream(), true));
		phone.quietMillis = 300;
		phone.maxMillis = 60000; // the first login of a run is slow
	}

	@After
	public void switchOff() {
		phone.off();
		BeemService.close();
		UserConfig.clear();
		DatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).close();
		ServerStandIn.stop();
	}

	/** Logs the user in (password: login name + "123") and opens the groups list. */
	private void openGroups(String user) {
		LoginJobsTest.logIn(phone, user, user + "123", XMPP_PORT);
		phone.follow("MeltetraHome");
		assertTrue(phone.waitFor(() -> new OrgXmlFileManager().getOrgXMLFile().exists(), 10000));
		phone.tap("联系人");
		phone.tap("群组");
		phone.follow("GroupActivity");
		phone.tap("群");
	}

	/** Then the sales group's window, and its info from the window's menu. */
	private void openSalesInfo(String user) {
		openGroups(user);
		phone.tap("sales");
		phone.follow("RoomChatActivity");
		phone.menu("群信息");
		phone.follow("GroupInfoActivity");
	}

	private String text(String view) {
		return ((TextView) phone.find(view)).getText().toString();
	}

	private Company.Room room(String name) {
		for (Company.Room r : server.company.rooms.values())
			if (name.equals(r.name))
				return r;
		return null;
	}

	@Test
	public void theMembersPickedWhenCreatingAGroupAreInvitedIntoIt() {
		openGroups("frank");
		phone.menu("创建群");
		phone.follow("CreateGroupActivity");
		phone.type("et_group_name", "Launch");
		phone.tap("btn_create");
		phone.follow("SelectMembersActivity");
		assertTrue(phone.waitFor(() -> phone.find("Engineering") != null, 10000));
		phone.tap("Sales");
		phone.tap("Engineering");
		for (String name : new String[] { "Gina Wu", "Hank Sun" })
			((View) phone.find(name).getParent()).findViewById(R.id.node_selector).performClick();
		phone.tap("btn_sure");
		assertTrue(phone.waitFor(() -> room("Launch") != null && room("Launch").members.size() == 2, 10000));
		assertEquals(Arrays.asList("gina@127.0.0.1", "hank@127.0.0.1"), room("Launch").members);
		assertEquals("frank@127.0.0.1", room("Launch").owner);
		assertEquals("1", room("Launch").type);
		assertTrue(phone.top() instanceof GroupActivity);
	}

	@Test
	public void groupInfoShowsTheGroupAndLetsAMemberLeaveButNotDestroy() {
		openSalesInfo("bob");
		assertEquals("sales", text("text_groupname"));
		assertEquals("Sales team", text("text_groupsubject"));
		assertEquals("Alice Wang", text("text_groupholder"));
		assertTrue(phone.find("button_leavegroup").isShown());
		assertNull(phone.find("button_destroygroup"));
	}

	@Test
	public void theMemberListShowsOwnerAdminAndMembersUnderTheirHeaders() {
		openSalesInfo("carol");
		phone.tap("button_showgroupmember");
		phone.follow("GroupMemberActivity");
		assertEquals("Alice Wang", text("text_groupmember_name"));
		assertEquals("Bob Li", text("text_groupmember_name#2"));
		assertEquals("Carol Zhang", text("text_groupmember_name#3"));
		assertEquals("群主管理员成员", text("text") + text("text#2") + text("text#3"));
	}

	@Test
	public void aMemberWhoLeavesIsOutAndBackOnTheGroupsList() {
		openSalesInfo("carol");
		phone.tap("button_leavegroup");
		phone.answer("确定");
		assertTrue(phone.top() instanceof GroupActivity);
		assertTrue(phone.waitFor(() -> server.company.rooms.get(SALES).members.isEmpty(), 10000));
	}

	@Test
	public void theOwnerDestroysTheGroupAndIsBackOnTheGroupsList() {
		openSalesInfo("alice");
		assertNull(phone.find("button_leavegroup"));
		phone.tap("button_destroygroup");
		phone.answer("确定");
		assertTrue(phone.top() instanceof GroupActivity);
		assertNull(server.company.rooms.get(SALES));
	}
}
