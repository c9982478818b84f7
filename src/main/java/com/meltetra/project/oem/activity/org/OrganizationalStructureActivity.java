/*
 * Shows an organization tree one level at a time and opens a private chat when a person is tapped.
 * Start-up first fetches the user's view range; when the range type is above 1, the allowed
 * department ids go into SelectionCache. Then a loader is created and, if the local organization
 * file exists, the root level is loaded. pathStack holds the levels from root to current: taps
 * push a level, while back, the title-back button and the path history pop levels and ask the
 * loader for the level left on top. The loader answers through loadOrgData. A single scheduler
 * either polls online status for the current department or only redraws the list. The refresh menu
 * downloads the organization file again and restarts from the root.
 */
package com.meltetra.project.oem.activity.org;

import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.request.DownloadRequest;
import com.android.volley.request.StringRequest;
import com.ralsaria.framework2.core.BaseRefreshActivity;
import com.ralsaria.framework2.net.volley.VolleyHelper;
import com.ralsaria.framework2.utils.AppInitializer;
import com.meltetra.project.oem.BeemService;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.adapter.OrganizationAdapter;
import com.meltetra.project.oem.adapter.OrganizationPathAdapter;
import com.meltetra.project.oem.activity.chat.PrivateChatActivity;
import com.meltetra.project.oem.model.OrganizationModel;
import com.meltetra.project.oem.OrgRefreshEvent;
import com.meltetra.project.oem.utils.ServiceMethod;
import com.meltetra.project.oem.utils.organization.OrgLoader;
import com.meltetra.project.oem.utils.organization.OrgLoaderFactory;
import com.meltetra.project.oem.utils.organization.OrgXmlFileManager;
import com.meltetra.project.oem.utils.organization.OrgXmlHelper;
import com.meltetra.project.oem.utils.organization.OrgXmlParser;
import com.meltetra.project.oem.utils.SelectionCache;
import com.meltetra.project.oem.utils.PresenceCache;
import com.meltetra.project.oem.utils.StdServerRequest;
import com.meltetra.project.oem.utils.LoginUrlBuilder;
import com.meltetra.project.oem.utils.DialogUtils;
import com.meltetra.project.oem.utils.UserConfig;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.util.Base64;
import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OrganizationalStructureActivity extends BaseRefreshActivity implements AdapterView.OnItemClickListener,
		OrgLoader.OrgDataListener {
	private RelativeLayout historyLayout;
	private RelativeLayout titleLayout;
	private TextView titleText;
	private TextView pathText;
	private ListView orgListView;
	private ListView historyListView;
	private OrganizationAdapter orgAdapter;
	private OrganizationPathAdapter historyAdapter;
	private OrgLoader orgLoader;
	/**
	 * Bottom is the root model (next -1) and top is the level on screen. The same stack backs the
	 * history adapter, so every push or pop also changes the history list.
	 */
	private Stack<OrganizationModel> pathStack = new Stack<OrganizationModel>();
	/**
	 * One background thread runs the periodic refresh task chosen in setupRefresh.
	 */
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	public OrganizationalStructureActivity() {
		super(R.layout.activity_organization_structure);
	}

	/**
	 * A push state other than "1" polls the server for online users; "1" only redraws the list.
	 * Either task first runs after 5 s and then 10 s after each run ends. The EventBus
	 * registration here lets onEventMainThread receive OrgRefreshEvent, and onDestroy undoes it.
	 */
	private void setupRefresh() {
		if (!"1".equals(UserConfig.getPushOrgState())) {
			scheduler.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					// Runs on the scheduler thread. The root (dept id "0") is never polled, only
					// levels below it.
					if (pathStack.size() > 1) {
						String deptId = pathStack.peek().getDeptId();
						if (!TextUtils.isEmpty(deptId)) {
							StdServerRequest request = new StdServerRequest(ServiceMethod.get_user_online);
							JSONArray dept = new JSONArray();
							// The department id is sent as a one-element integer array, with type
							// 2 and mtype 1 passed as they stand.
							dept.put(Integer.parseInt(deptId));
							request.addJsonParam("id", dept);
							request.addJsonParam("type", 2);
							request.addJsonParam("mtype", 1);
							addWSDLRequest(request);
						}
					}
				}
			}, 5, 10, TimeUnit.SECONDS);
		} else {
			scheduler.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					// The adapter is a view object, so the redraw is posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							orgAdapter.notifyData(false);
						}
					});
				}
			}, 5, 10, TimeUnit.SECONDS);
		}
		EventBus.getDefault().register(this);
	}

	/**
	 * With the stack [Root, Sales, East], the path bar reads "Root>Sales>East": the earlier names
	 * are grey (#808080), each followed by ">", and the last name is dark (#222222). At root level
	 * the plain title shows and the path bar is hidden.
	 */
	private void updatePathView() {
		int size = pathStack.size();
		if (size > 1) {
			titleText.setVisibility(View.GONE);
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < size; i++) {
				OrganizationModel model = pathStack.get(i);
				if (i + 1 < size) {
					builder.append("<font color=\"#808080\">" + model.getName() + "></font>");
				} else {
					builder.append("<font color=\"#222222\">" + model.getName() + "</font>");
				}
			}
			pathText.setText(Html.fromHtml(builder.toString()));
			titleLayout.setVisibility(View.VISIBLE);
		} else {
			titleText.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when the popup was open. onBackPressed uses this so that back first just
	 * closes the popup.
	 */
	private boolean closeHistoryPopup() {
		boolean ret = false;
		if (historyLayout.getVisibility() == View.VISIBLE) {
			historyLayout.setVisibility(View.GONE);
			ret = true;
		}
		return ret;
	}

	/**
	 * Pops the current level and reloads the parent's children from the popped model's getPrev,
	 * with the showUser flag of the new top. The stack needs at least two entries; the title back
	 * button sits in titleLayout, which is visible only then.
	 */
	private void goBackLevel() {
		OrganizationModel model = pathStack.pop();
		orgLoader.getOrgByElementThread(model.getPrev(), pathStack.peek().isShowUser());
		updatePathView();
	}

	/**
	 * The request is not cached, so the range is fetched fresh each time. It is tagged with this
	 * activity so that onDestroy can cancel it.
	 */
	private void requestViewRange() {
		show();
		progressDialog.setMessage("正在加载组织架构数据，请等待");
		ViewRangeListener listener = new ViewRangeListener();
		StringRequest request = new StringRequest(LoginUrlBuilder.getOrgViewRangeURL(), listener, listener);
		request.setShouldCache(false);
		request.setTag(this);
		VolleyHelper.getRequestQueueWithSession().add(request);
	}

	/**
	 * Builds a root entry: its name comes from prefs, item type "1" marks it as a department, and
	 * its dept id is "0". next = -1 is the marker that request and history taps check to call
	 * getOrgLevel1Thread instead of getOrgByElementThread. orgLoader must already exist.
	 */
	private void loadRootLevel() {
		String title = (String) AppInitializer.getPrefsHelper().getPref("org_name");
		OrganizationModel model = new OrganizationModel();
		model.setItemType("1");
		model.setName(title);
		model.setDeptId("0");
		model.setNext(-1); // root
		model.setShowUser(true);
		pathStack.push(model);
		titleText.setText(title);
		orgLoader.getOrgLevel1Thread();
	}

	@Override
	public int getTitleName() {
		return R.string.organization;
	}

	@Override
	public void initData() {
		setupRefresh();
		requestViewRange();
	}

	@Override
	public void initView() {
		super.initView();
		historyLayout = (RelativeLayout) findViewById(R.id.org_chooseHistory_layout);
		titleLayout = (RelativeLayout) findViewById(R.id.org_title_layout);
		titleText = (TextView) findViewById(R.id.org_title_txt);
		pathText = (TextView) findViewById(R.id.org_title_path_text);
		orgListView = (ListView) findViewById(R.id.org_list);
		orgListView.setOnItemClickListener(this);
		orgAdapter = new OrganizationAdapter(this, new ArrayList<OrganizationModel>());
		orgListView.setAdapter(orgAdapter);
		historyListView = (ListView) findViewById(R.id.org_chooseHistory_list);
		historyListView.setOnItemClickListener(this);
		historyAdapter = new OrganizationPathAdapter(this, pathStack);
		historyListView.setAdapter(historyAdapter);
		findViewById(R.id.org_skipto_search).setOnClickListener(this);
		findViewById(R.id.org_title_back).setOnClickListener(this);
		findViewById(R.id.org_title_path_layout).setOnClickListener(this);
		historyLayout.setOnClickListener(this);
	}

	/**
	 * Called from a loader thread, so the work is posted to the UI thread. The progress dialog is
	 * dismissed only while the list is still empty, that is, on the first load. addList replaces
	 * the items with those of the new level.
	 */
	@Override
	public void loadOrgData(final List<OrganizationModel> models) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				resetRefreshing();
				if (orgAdapter.getCount() == 0) {
					dismiss();
				}
				orgAdapter.addList(models);
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (!closeHistoryPopup()) {
			// Back from the root, or with no root when the organization file is missing, closes the
			// screen. Back from any deeper level goes up one level.
			if (pathStack.size() <= 1) {
				finish();
			} else {
				goBackLevel();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.org_skipto_search:
			SearchOrgActivity.startSearchOrgActivity(this);
			break;
		case R.id.org_title_back:
			goBackLevel();
			break;
		case R.id.org_title_path_layout:
			// Opens the history list over the path stack. The list is notified because the stack
			// may have changed since it was last shown.
			historyLayout.setVisibility(View.VISIBLE);
			historyAdapter.notifyDataSetChanged();
			break;
		case R.id.org_chooseHistory_layout:
			closeHistoryPopup();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The drawable id doubles as the item id. onOptionsItemSelected matches this item by its
		// title, not by id.
		MenuItem item = menu.add(0, R.drawable.image_refresh_selector, 0, "刷新");
		item.setIcon(R.drawable.image_refresh_selector);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Tears down the parser data, adapter, scheduler and loader. It also drops the EventBus
		// subscription and cancels pending requests, including the view-range request tagged with
		// this activity.
		OrgXmlParser.release();
		orgAdapter.shutdown();
		scheduler.shutdown();
		// orgLoader is still null when the screen closes before the view-range request succeeds.
		if (orgLoader != null) {
			orgLoader.shutdown();
		}
		EventBus.getDefault().unregister(this);
		BeemService.cancelRequest();
		VolleyHelper.getRequestQueueWithSession().cancelAll(this);
		super.onDestroy();
	}

	public void onEventMainThread(OrgRefreshEvent event) {
		orgAdapter.notifyData(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		OrganizationModel model;
		switch (parent.getId()) {
		case R.id.org_list:
			model = orgAdapter.getItem(position);
			// Type "1" is a department: its children load from getNext and it becomes the new top
			// of the stack. Any other type is a person. The person's jid is compared with the
			// user's own as whole strings, so the user cannot chat with themselves.
			if (model.getItemType().equals("1")) {
				orgLoader.getOrgByElementThread(model.getNext(), model.isShowUser());
				pathStack.push(model);
				updatePathView();
			} else {
				String jid = model.getJid();
				if (!jid.equals(UserConfig.getJid())) {
					PrivateChatActivity.startPrivateChatActivity(this, jid, model.getName());
				} else {
					Toast.makeText(this, R.string.oneself_chat_hit, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.org_chooseHistory_list:
			// History positions index pathStack from the bottom. For example, with 4 levels,
			// tapping position 1 loads that level and pops 4 - 1 - 1 = 2 entries, leaving [root,
			// level 1] on the stack.
			model = pathStack.get(position);
			long to = model.getNext();
			if (to == -1) {
				orgLoader.getOrgLevel1Thread();
			} else {
				orgLoader.getOrgByElementThread(to, model.isShowUser());
			}
			historyLayout.setVisibility(View.GONE);
			int len = pathStack.size() - 1 - position;
			for (int i = 0; i < len; i++) {
				pathStack.pop();
			}
			updatePathView();
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// Matches the item by the title text it was created with in onCreateOptionsMenu.
		if ("刷新".equals(item.getTitleCondensed())) {
			DialogUtils.showDialog(this, R.string.warning, R.string.org_download_warn, R.string.cancel, R.string.sure,
					new DownloadConfirmListener());
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onSuccess(String response) {
		// Each array element carries base64-encoded XML under "xml" and a jid under "jid". An
		// element whose XML fails to parse is skipped after its stack trace is printed; the rest
		// are still processed.
		com.alibaba.fastjson.JSONArray array = JSON.parseArray(response);
		for (int i = 0; i < array.size(); i++) {
			JSONObject object = array.getJSONObject(i);
			String xml = object.getString("xml");
			byte[] buf = Base64.decodeBase64(xml.getBytes());
			// The decoded bytes are read with the platform default charset.
			String document = new String(buf);
			XmlPullParser parser = android.util.Xml.newPullParser();
			try {
				parser.setInput(new StringReader(document));
				while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						if (tag.equals("status")) {
							// nextText moves to the matching end tag. The parser.next below then
							// steps past it.
							String text = parser.nextText();
							String jid = object.getString("jid");
							// One status text maps to presence 500 and another to 300. Any other
							// text leaves the cached presence unchanged.
							if (text.equals("在线")) {
								PresenceCache.getInstance().setPresence(jid, 500);
							} else if (text.equals("离开")) {
								PresenceCache.getInstance().setPresence(jid, 300);
							}
						}
					}
					parser.next();
				}
				// A redraw is posted once for each array element.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						orgAdapter.notifyData(true);
					}
				});
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void request() {
		// Without a root (the organization file is missing) there is no level to reload.
		if (pathStack.isEmpty()) {
			resetRefreshing();
			return;
		}
		// Reloads the level on top of the stack; -1 means the root.
		OrganizationModel model = pathStack.peek();
		long to = model.getNext();
		if (to == -1) {
			orgLoader.getOrgLevel1Thread();
		} else {
			orgLoader.getOrgByElementThread(to, model.isShowUser());
		}
	}

	/**
	 * Resets the stored org_version to "0", then downloads the zip to the path that
	 * OrgXmlFileManager gives.
	 */
	private class DownloadConfirmListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			show();
			progressDialog.setMessage("正在下载组织结构文件");
			AppInitializer.getPrefsHelper().savePref("org_version", "0");
			String zipURL = LoginUrlBuilder.getOrgURL();
			File zipFile = new OrgXmlFileManager().getOrgZipFile();
			DownloadRequest request = new DownloadRequest(zipURL, zipFile.getPath(), new OrgZipResponseListener(),
					new OrgZipResponseListener());
			enqueueRequestNoCache(request);
		}
	}

	/**
	 * After the download, the zip is unpacked and the organization info reloaded. Parser data,
	 * list and stack are then cleared so the root is built from the new file. dismiss is in
	 * finally, so the dialog closes even if any step throws.
	 */
	private class OrgZipResponseListener implements Response.Listener<String> {
		@Override
		public void onResponse(String response) {
			try {
				OrgXmlFileManager manager = new OrgXmlFileManager();
				manager.unZipOrgXML();
				OrgXmlHelper.orgInfo();
				OrgXmlParser.release();
				orgAdapter.clear();
				pathStack.clear();
				loadRootLevel();
				updatePathView();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dismiss();
			}
		}
	}

	private class RetryClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			requestViewRange();
		}
	}

	/**
	 * On error, a forced dialog offers a retry, which sends the view-range request again.
	 */
	private class ViewRangeListener implements Response.Listener<String>, Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
			dismiss();
			DialogUtils.showForceDialog(
					OrganizationalStructureActivity.this,
					"提示",
					getString(R.string.view_range_fail),
					new RetryClickListener());
		}

		@Override
		public void onResponse(String response) {
			dismiss();
			// The range sits under key "9". A RangeId of 1 or less leaves SelectionCache
			// untouched.
			JSONObject object = JSON.parseObject(response).getJSONObject("9");
			int type = object.getIntValue("RangeId");
			if (type > 1) {
				SelectionCache.getInstance().clear();
				List<String> list = JSON.parseArray(object.getString("deptId"), String.class);
				for (String s : list) {
					SelectionCache.getInstance().put(s, true);
				}
			}
			// The loader is created only here, once the view range has arrived. Without the
			// organization file the stack stays empty, and onBackPressed and request handle that
			// case.
			orgLoader = OrgLoaderFactory.create();
			orgLoader.setListener(OrganizationalStructureActivity.this);
			if (new OrgXmlFileManager().isExist()) {
				loadRootLevel();
			} else {
				Toast.makeText(OrganizationalStructureActivity.this, R.string.org_file_not_found, Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}
