/*
 * Robolectric tests that drive the app's group screens through a Device helper against a local
 * XMPP test server, then check the screens or the server's room data. The @Before method starts a
 * new server on fixed ports for each test, because tests add, change or remove rooms. The @After
 * method shuts down the phone, service, user config, database helper and server, so that no
 * connection or state carries into the next test. Most tests log in through openGroups, and some
 * go on through openSalesInfo, before acting on views found by text or id.
 */
package com.meltetra.project.oem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.login.LoginJobsTest;
import com.meltetra.project.oem.database.DatabaseHelper;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.utils.organization.OrgXmlFileManager;
import com.ralsaria.framework2.ui.superlistview.SuperListview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.ReqGroup;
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
	/**
	 * The test server is started on this port, and every login and direct XMPPConnection uses it
	 * as well, so all of them must match.
	 */
	private static final int XMPP_PORT = 15223;
	/**
	 * The room JID that the server's data set holds. The join request names it, and the leave and
	 * destroy tests look it up.
	 */
	private static final String SALES = "sales@conference.127.0.0.1";
	private ServerStandIn server;
	private Device phone;

	@Before
	public void switchOn() throws Exception {
		server = ServerStandIn.start(ServerStandIn.DATA, new File("target/group-test-server"), XMPP_PORT, 12122, 14135);
		// Output from the device goes into a buffer that is never read, which silences it.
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
		// Blocks for up to 10 s until the organization XML file exists, and fails the test if it
		// never appears, before the test taps through to the groups list.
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
		// Waits until the server has the new room with both invitees. The next assertion then
		// checks their exact order.
		assertTrue(phone.waitFor(() -> room("Launch") != null && room("Launch").members.size() == 2, 10000));
		assertEquals(Arrays.asList("gina@127.0.0.1", "hank@127.0.0.1"), room("Launch").members);
		assertEquals("frank@127.0.0.1", room("Launch").owner);
		// Per HostedRoom's conferencetype, "1" is a plain group.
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
		// The three header texts, joined together, must appear in the order owner, admin, member.
		assertEquals("群主管理员成员", text("text") + text("text#2") + text("text#3"));
		// a search, then the whole list again: the headers count the whole list
		phone.type("search_member_edit", "carol");
		phone.tap("ImageButtondelete");
		// After the search is cleared, each header shows a count of 1. This proves the counts come
		// from the whole list and not from the filtered one.
		assertEquals("(1)(1)(1)", text("text_count") + text("text_count#2") + text("text_count#3"));
	}

	/** A pull to refresh after the connection has ended stops its ring (a stopped server would leave Smack reconnecting into the next job). */
	@Test
	public void aRefreshWithoutTheConnectionStopsItsRing() {
		openGroups("bob");
		// Closes the service so the connection is gone before the pull to refresh.
		BeemService.close();
		assertFalse(BeemService.isConnection());
		phone.swipe("group_list", "down");
		assertFalse(((SwipeRefreshLayout) phone.find("swipe_container")).isRefreshing());
	}

	/** A search of all groups reads page after page; a new search starts again after one that reached its end. */
	@Test
	public void aNewSearchOfAllGroupsLoadsItsLaterPages() {
		// Adds 10 "alpha" rooms and 11 "beta" rooms, named alpha01..alpha10 and beta01..beta11,
		// each of type "1" and owned by another user. This happens before login, so the searches
		// find them.
		for (String[] kind : new String[][] { { "alpha", "10" }, { "beta", "11" } })
			for (int k = 1; k <= Integer.parseInt(kind[1]); k++) {
				Company.Room r = new Company.Room();
				r.name = String.format("%s%02d", kind[0], k);
				r.jid = r.name + "@conference.127.0.0.1";
				r.subject = "";
				r.type = "1";
				r.owner = "dave@127.0.0.1";
				server.company.rooms.put(r.jid, r);
			}
		openGroups("bob");
		phone.tap("group_skipto_search");
		phone.follow("SearchGroupActivity");
		phone.tap("全部群");
		SuperListview list = (SuperListview) phone.find("refresh_list");
		phone.type("search_edit", "alpha");
		phone.tap("search_start");
		// The first result of the alpha search holds all 10 alpha rooms.
		assertEquals(10, list.getList().getAdapter().getCount());
		phone.waitFor(() -> false, 4000); // the next page, asked for 3 s after the tenth row is shown, is empty
		// Waits for the extra load-more spinner to clear before starting the next search.
		assertTrue(phone.waitFor(() -> !list.isLoadingMore(), 10000)); // the spinner shown once more is hidden
		phone.type("search_edit", "beta");
		phone.tap("search_start");
		// Passes only if the beta search reaches 11 rows after the alpha search has already hit
		// its end.
		assertTrue(phone.waitFor(() -> list.getList().getAdapter().getCount() == 11, 10000));
	}

	/** The body of the first message with one that comes within 10 s, else "". */
	private String answer(PacketCollector messages) {
		// Returns the body of the first message that has one, skipping messages without a body. A
		// wait of 10 s with no message ends the loop and returns "".
		for (Message m; (m = (Message) messages.nextResult(10000)) != null;)
			if (m.getBody() != null)
				return m.getBody();
		return "";
	}

	/** The owner accepts one join request and refuses another before the first answer's chat is ready: each user gets the answer to him. */
	@Test
	public void joinRequestsAnsweredOneRightAfterTheOtherEachGetTheirAnswer() throws Exception {
		LoginJobsTest.logIn(phone, "alice", "alice123", XMPP_PORT);
		phone.follow("MeltetraHome");
		// The owner's connection must be up before the two join requests are sent, so that they
		// reach the app.
		assertTrue(phone.waitFor(BeemService::isConnection, 30000));
		XMPPConnection[] asking = new XMPPConnection[2];
		PacketCollector[] answers = new PacketCollector[2];
		String[] logins = { "dave", "jack" };
		try {
			for (int k = 0; k < 2; k++) {
				asking[k] = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", XMPP_PORT));
				asking[k].connect();
				asking[k].login(logins[k], logins[k] + "123", "test");
				// The collector is created before the request is sent, so the owner's answer
				// cannot arrive unseen.
				answers[k] = asking[k].createPacketCollector(new PacketTypeFilter(Message.class));
				Message join = new Message("alice@127.0.0.1", Message.Type.chat);
				join.setBody("申请加入");
				ReqGroup group = new ReqGroup();
				group.setGroupjid(SALES);
				group.setGroupname("sales");
				// Attaches the group node, which names the sales room, to the chat message.
				join.setmReqGroupNode(group);
				asking[k].sendPacket(join);
			}
			assertTrue(phone.waitFor(() -> phone.find("审批加群") != null, 20000));
			phone.tap("审批加群");
			phone.follow("ReqjoinActivity");
			assertTrue(phone.waitFor(() -> phone.find("text_reqjoin_username#2") != null, 10000));
			// The order of the two request rows is not fixed. The first row's name decides which
			// connection index was accepted: 0 for the first login in logins, otherwise 1.
			int accepted = text("text_reqjoin_username").toLowerCase().contains("dave") ? 0 : 1;
			phone.find("btn_reqjoin_accept").performClick();
			// Refuses the second row right after accepting the first, which exercises two answers
			// sent in quick succession.
			phone.find("btn_reqjoin_refuse#2").performClick();
			phone.settle();
			assertTrue(answer(answers[accepted]).contains("同意您加入"));
			assertTrue(answer(answers[1 - accepted]).contains("拒绝您加入"));
		} finally {
			// Disconnects only the connections that were created, so a failure partway through the
			// loop still cleans up.
			for (XMPPConnection c : asking)
				if (c != null)
					c.disconnect();
		}
	}

	@Test
	public void aMemberWhoLeavesIsOutAndBackOnTheGroupsList() {
		openSalesInfo("carol");
		phone.tap("button_leavegroup");
		phone.answer("确定");
		assertTrue(phone.top() instanceof GroupActivity);
		// The server removes the member asynchronously, so this polls for up to 10 s.
		assertTrue(phone.waitFor(() -> server.company.rooms.get(SALES).members.isEmpty(), 10000));
	}

	@Test
	public void theOwnerDestroysTheGroupAndIsBackOnTheGroupsList() {
		openSalesInfo("alice");
		// The owner gets the destroy button and no leave button, the reverse of the member case.
		assertNull(phone.find("button_leavegroup"));
		phone.tap("button_destroygroup");
		phone.answer("确定");
		assertTrue(phone.top() instanceof GroupActivity);
		// Checked without waiting: the room must be gone by the time the groups list is back on
		// top.
		assertNull(server.company.rooms.get(SALES));
	}
}
