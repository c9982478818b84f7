/*
 * The main screen after login. It hosts three tabbed fragments in a pager under a tab strip,
 * starts background services and receivers, and drives the XMPP login flow. Once the base class
 * reports the service bound, a fresh login runs ServerConfigFetcher on the app thread pool with
 * the shared handler; otherwise only the vCard and roster listener are set up. Connection results
 * arrive as EventBus events, and handler messages 10 and 11 show the force-logout dialog or start
 * a ConnectTask. A separate chain downloads the organization file, unzips it, then checks a
 * version file and hands it to AppUpdateManager, with dialogs whose OK button retries the
 * download.
 */
package com.meltetra.project.oem.activity.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.DownloadRequest;
import com.android.volley.request.StringRequest;
import com.lhh.apst.library.AdvancedPagerSlidingTabStrip;
import com.ralsaria.framework2.model.AppUpdateInfo;
import com.ralsaria.framework2.utils.AppUpdateManager;
import com.meltetra.project.oem.BeemApplication;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.BasePeopleActivity;
import com.meltetra.project.oem.activity.SettingsActivity;
import com.meltetra.project.oem.activity.home.tabs.ContactShortcutFragment;
import com.meltetra.project.oem.activity.home.tabs.IntegrationFragment;
import com.meltetra.project.oem.activity.home.tabs.MessageListFragment;
import com.meltetra.project.oem.listener.RosterListenerAdapter;
import com.meltetra.project.oem.model.MsgCount;
import com.meltetra.project.oem.model.StatusModel;
import com.meltetra.project.oem.XmppConnection;
import com.meltetra.project.oem.receiver.RestartServiceReceiver;
import com.meltetra.project.oem.OrgRefreshEvent;
import com.meltetra.project.oem.service.CwaNotifiyService;
import com.meltetra.project.oem.service.ConnectionImpl;
import com.meltetra.project.oem.service.RosterManager;
import com.meltetra.project.oem.service.XGRegisterService;
import com.meltetra.project.oem.utils.ActivityUtils;
import com.meltetra.project.oem.utils.DialogUtils;
import com.meltetra.project.oem.utils.LoginUrlBuilder;
import com.meltetra.project.oem.utils.PresenceCache;
import com.meltetra.project.oem.utils.ServerConfigFetcher;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.utils.organization.OrgXmlFileManager;
import com.meltetra.project.oem.utils.organization.OrgXmlHelper;
import com.meltetra.project.oem.widget.MyViewPager;

import java.io.File;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.VCardPhoto;

import de.greenrobot.event.EventBus;

public class MeltetraHome extends BasePeopleActivity {

	/**
	 * Cached by TabPagerAdapter.getItem on first use, so each tab reuses one fragment instance for
	 * the activity's lifetime.
	 */
	private MessageListFragment messageFragment = null;
	private ContactShortcutFragment contactFragment = null;
	private IntegrationFragment officeFragment = null;

	public MyViewPager viewPager;

	public AdvancedPagerSlidingTabStrip tabStrip;

	private Intent xgServiceIntent = null;

	/**
	 * Set in initView only when the "login" extra equals "login"; onServiceConnected uses it to
	 * choose between a full login and just fetching the vCard and roster.
	 */
	private boolean fromLogin;
	/**
	 * Stays null until fetchVCardAndRoster succeeds, which is why setupRefresh checks it before
	 * removing the listener.
	 */
	private RosterManager rosterManager;
	private BroadcastReceiver restartReceiver;
	private RosterEventListener rosterListener;
	/**
	 * Registered in initView and unregistered in releaseResources; it passes the intent's
	 * "message" extra to the application's finishActivity call.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("BeemService.oem.logout")) {
				String message = intent.getStringExtra("message");
				BeemApplication.getContext().finishActivity(false,
						"force_offline", message);
			}
		}
	};

	private Handler handler;

	private TextView hintText;

	/**
	 * Handler and roster listener are built here, before initView or onServiceConnected can use
	 * them; the handler is bound to the looper of the constructing thread.
	 */
	public MeltetraHome() {
		super(R.layout.activity_home);
		handler = new MessageHandler(this);
		rosterListener = new RosterEventListener();
	}

	// 10：显示错误对话框；11：重新建立连接
	private static class MessageHandler extends Handler {

		/**
		 * Holds a strong reference to the activity, so queued messages keep it reachable until
		 * they are handled.
		 */
		private MeltetraHome activity = null;

		public MessageHandler(MeltetraHome activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 10 is sent by ConnectTask when connect() fails, with the error text under the
			// "message" key of the data bundle.
			case 10:
				activity.showForceLogoutDialog(msg.getData().getString(
						"message"));
				break;
			case 11:
				activity.startConnectTask();
			}
		}

	}

	private void showForceLogoutDialog(String msg) {
		// The received text gets a suffix telling the user that OK returns to the login page; the
		// dialog's only action is ForceExitClickListener.
		DialogUtils.showForceDialog(this, "提示", msg + "，点击确定按钮返回登录页面",
				new ForceExitClickListener());
	}

	private class ForceExitClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			BeemApplication.getContext().finishActivity(false);
		}
	}

	@Override
	protected void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			setTitle(getTitleName());
			actionBar.setElevation(0);
		}
	}

	/**
	 * Undoes the registrations made in initView and is called only from the exit menu item;
	 * unregisterReceiver throws if a receiver is already unregistered, so this must run at most
	 * once per initView.
	 */
	private void releaseResources() {
		stopService(xgServiceIntent);
		unregisterReceiver(restartReceiver);
		unregisterReceiver(logoutReceiver);
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void setupRefresh() {
		// The only action of this refresh hook is detaching the roster listener, and only when a
		// roster manager was obtained.
		if (rosterManager != null) {
			rosterManager.removeRosterListener(rosterListener);
		}
	}

	private void registerRestartReceiver() {
		restartReceiver = new RestartServiceReceiver();
		IntentFilter filter = new IntentFilter();
		// The receiver listens for a broadcast whose action string is the notify service's class
		// name.
		filter.addAction("com.meltetra.project.oem.service.CwaNotifiyService");
		registerReceiver(restartReceiver, filter);
	}

	@Override
	public int getTitleName() {
		return R.string.app_name;
	}

	public void onEventMainThread(MsgCount msgCount) {
		// ADD shows the dot on tab 0, the message tab; every other operation hides it.
		if (msgCount.getOperation() == MsgCount.OPERATION_TYPE.ADD) {
			tabStrip.showDot(0);
		} else {
			tabStrip.hideDot(0);
		}
	}

	public void onEventMainThread(StatusModel statusMode) {
		// Status 1 hides the hint bar; any other value shows it.
		if (statusMode.getStatus() == 1) {
			hintText.setVisibility(View.GONE);
		} else {
			hintText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void initView() {
		String login = getIntent().getStringExtra("login");
		if (login != null && login.equals("login")) {
			fromLogin = true;
		}
		// The base initView runs first; refreshLayout, which is inherited, is then disabled.
		super.initView();
		startCwaNotifyService();
		registerRestartReceiver();
		xgServiceIntent = new Intent(this, XGRegisterService.class);
		startService(xgServiceIntent);
		registerReceiver(logoutReceiver, new IntentFilter("BeemService.oem.logout"));
		refreshLayout.setEnabled(false);
		ActivityUtils.setScreenWidth(this);
		// After registration, the onEventMainThread methods receive MsgCount, StatusModel and
		// ConnectionImpl events on the main thread.
		EventBus.getDefault().register(this);

		setTitle(getString(R.string.app_name) + "-" + UserConfig.getUserName());
		hintText = (TextView)findViewById(R.id.text_hint);
		tabStrip = (AdvancedPagerSlidingTabStrip) findViewById(R.id.tabs);
		viewPager = (MyViewPager) findViewById(R.id.vp_main);
		// With three pages, a limit of 3 keeps every page alive: from page 0, pages 1 and 2 are
		// both within range.
		viewPager.setOffscreenPageLimit(3);
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
		adapter.notifyDataSetChanged();
		tabStrip.setViewPager(viewPager);
		viewPager.setCurrentItem(0);
	}

	private void startCwaNotifyService() {
		Intent intent = new Intent(this, CwaNotifiyService.class);
		startService(intent);
	}

	/**
	 * Besides titles, the adapter supplies normal and pressed icons through the tab strip's a_2
	 * interface; positions 0, 1 and 2 are messages, contacts and office.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter implements AdvancedPagerSlidingTabStrip.a_2 {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside 0..2 yield null instead of throwing.
			if (0 > position || position >= getCount())
				return null;
			switch (position) {
			case 0:
				if (messageFragment == null)
					messageFragment = MessageListFragment.instance();
				return messageFragment;
			case 1:
				if (contactFragment == null)
					contactFragment = ContactShortcutFragment.instance();
				return contactFragment;
			case 2:
				if (officeFragment == null)
					officeFragment = IntegrationFragment.instance();
				return officeFragment;
			}
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (0 > position || position >= getCount())
				return null;
			switch (position) {
			case 0:
				return "消息";
			case 1:
				return "联系人";
			case 2:
				return "办公";
			}
			return null;
		}

		@Override
		public Integer getPageIcon(int position) {
			// Out-of-range positions return 0 as the icon resource rather than null.
			if (0 > position || position >= getCount())
				return 0;
			switch (position) {
			case 0:
				return R.drawable.message_icon_normal;
			case 1:
				return R.drawable.contact_icon_normal;
			case 2:
				return R.drawable.office_icon_normal;
			}
			return 0;
		}

		@Override
		public Integer getPageSelectIcon(int position) {
			if (0 > position || position >= getCount())
				return 0;
			switch (position) {
			case 0:
				return R.drawable.message_icon_press;
			case 1:
				return R.drawable.contact_icon_press;
			case 2:
				return R.drawable.office_icon_press;
			}
			return 0;
		}

		@Override
		public Rect getPageIconBounds(int position) {
			return null; 
		}

	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onOptionsItemSelected matches items by these exact titles, so the two must be changed
		// together.
		SubMenu more = menu.addSubMenu("更多");
		more.add("设置");
		more.add("退出");
		more.getItem().setIcon(R.drawable.btn_more_selector).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	// 连接事件：出错时提示返回登录页，否则登录并注册花名册监听
	public void onEventMainThread(ConnectionImpl con) {
		// On error, the failure is recorded in the static errorOccurred flag and the event's own
		// flag is cleared before the dialog is shown.
		if (con.isError()) {
			ConnectionImpl.errorOccurred = true;
			con.setIsError(false);
			showForceLogoutDialog(con.getErrorMessage());
		} else {
			try {
				// A successful login starts the inherited serviceIntent and then requests the
				// vCard and attaches the roster listener; a failed login shows the dialog with the
				// connection's error text.
				if (con.login()) {
					startService(serviceIntent);
					fetchVCardAndRoster();
				} else {
					showForceLogoutDialog(con.getErrorMessage());
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 菜单响应
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = true;
		// getTitleCondensed falls back to the full title when no condensed title is set, so the
		// titles added in onCreateOptionsMenu match here.
		if ("设置".equals(item.getTitleCondensed())) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		} else if ("退出".equals(item.getTitleCondensed())) {
			releaseResources();
			BeemApplication.getContext().finishActivity(true);
		} else {
			status = false;
		}
		return status;
	}

	/**
	 * Runs off the main thread on the app thread pool; a failed connect is reported back through
	 * handler code 10 so the dialog is shown on the handler's thread.
	 */
	private class ConnectTask implements Runnable {

		@Override
		public void run() {
			try {
				XmppConnection con = service.createConnection();
				if (!con.connect()) {
					Bundle bundle = new Bundle();
					bundle.putString("message", con.getErrorMessage());
					Message msg = handler.obtainMessage(10);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The added, deleted and updated callbacks do nothing; only presence changes are acted on.
	 */
	private class RosterEventListener extends RosterListenerAdapter {

		@Override
		public void onEntriesAdded(List<String> addresses) {

		}

		@Override
		public void onEntriesDeleted(List<String> addresses) {
		}

		@Override
		public void onEntriesUpdated(List<String> addresses) {

		}

		@Override
		public void onPresenceChanged(OrgRefreshEvent event) {
			// The presence cache is updated before the event is re-posted, so subscribers that
			// read the cache see the new status.
			PresenceCache.getInstance().setPresence(event.getFrom(),
					event.getStatus());
			EventBus.getDefault().post(event);
		}
	}

	private void fetchVCardAndRoster() throws RemoteException {
		// A GET vCard IQ addressed to the user's own JID; the listener is attached only if the
		// service returns a roster.
		VCardPhoto vCardPhoto = new VCardPhoto();
		vCardPhoto.setTo(UserConfig.getJid());
		vCardPhoto.setType(IQ.Type.GET);
		BeemService.sendPacket(vCardPhoto);
		rosterManager = (RosterManager) service.getRoster();
		if (rosterManager != null) {
			rosterManager.addRosterListener(rosterListener);
		}
	}

	private void startConnectTask() {
		// Only triggered by handler message 11.
		BeemApplication.getContext().getThreadPool()
				.execute(new ConnectTask());
	}

	@Override
	protected void onServiceConnected() throws RemoteException {
		// fromLogin must already be set by initView when the base class calls this.
		if (fromLogin) {
			startLoginTask();
		} else {
			fetchVCardAndRoster();
		}
	}

	private void startLoginTask() {
		ServerConfigFetcher fetcher = new ServerConfigFetcher(this);
		// The fetcher receives the shared handler, so its results come back as messages to
		// MessageHandler rather than direct calls.
		fetcher.setHandler(handler);
		fetcher.setHost(UserConfig.getHost());
		fetcher.setPassword(UserConfig.getLoginPwd());
		fetcher.setUsername(UserConfig.getLoginName());
		BeemApplication.getContext().getThreadPool().execute(fetcher);
	}

	@Override
	public void request() {
		// The zip is saved to the path from OrgXmlFileManager, behind a progress dialog that both
		// listener callbacks dismiss.
		String url = LoginUrlBuilder.getOrgURL();
		OrgXmlFileManager fileMgr = new OrgXmlFileManager();
		File file = fileMgr.getOrgZipFile();
		show();
		progressDialog.setMessage("正在下载组织结构文件");
		OrgDownloadListener listener = new OrgDownloadListener();
		enqueueRequestNoCache(new DownloadRequest(url, file.getPath(), listener, listener));
	}

	private class OrgDownloadListener implements Response.ErrorListener, Response.Listener<String> {

		@Override
		public void onErrorResponse(VolleyError error) {
			// The forced dialog's OK calls request() again, so the download is retried until it
			// succeeds.
			dismiss();
			DialogUtils.showForceDialog(MeltetraHome.this, "下载失败", "为确保功能正常使用，请点击确定按钮", new RetryClickListener());
		}

		@Override
		public void onResponse(String response) {
			try {
				OrgXmlFileManager fileMgr = new OrgXmlFileManager();
				// The zip is unpacked first; isExist then decides between loading the organization
				// data and reporting a damaged file.
				fileMgr.unZipOrgXML();
				if (fileMgr.isExist()) {
					OrgXmlHelper.orgInfo();
					String versionUrl = String.format("http://%s:%s/update/%s", UserConfig.getHost(), "14132", "meltetra_mob_ver.txt");
					// The error listener is null, so a failed version request shows nothing to the
					// user.
					StringRequest request = new StringRequest(versionUrl, new OrgVersionListener(), null);
					enqueueRequestNoCache(request);
				} else {
					DialogUtils.showForceDialog(MeltetraHome.this, "文件损坏", "组织架构文件损坏，请点击确定按钮", new RetryClickListener());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				// Runs on both the success and failure paths, including when unzipping throws.
				dismiss();
			}

		}

	}

	private class OrgVersionListener implements Response.Listener<String> {

		@Override
		public void onResponse(String response) {
			if (response.contains("\r\n")) {
				String[] lines = response.split("\r\n");
				String url = String.format("http://%s:%s/update/%s", UserConfig.getHost(), "14132", lines[1]);
				AppUpdateInfo app = new AppUpdateInfo();
				app.setVersion(lines[0]);
				// Marked as not forced; the tips, checksum, description and time fields are left
				// empty.
				app.setIs_force(0);
				app.setTips("");
				app.setSha1("");
				app.setDescription("");
				app.setUpdate_time("");
				app.setUpgrade_url(url);
				AppUpdateManager.init(MeltetraHome.this, app, true, true);
				AppUpdateManager.update();
			}
		}
	}

	/**
	 * Used by both the download-failed and damaged-file dialogs to restart the whole download
	 * chain.
	 */
	private class RetryClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			request();
		}
	}
}
