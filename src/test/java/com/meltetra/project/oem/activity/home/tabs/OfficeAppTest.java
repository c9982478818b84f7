/*
 * Hosts the office tab's fragment in a plain FragmentActivity and feeds it a canned app-list reply
 * instead of a network call, then checks what its tiles start. The web app's URL arrives
 * percent-encoded, with bracketed macros. The expected URL shows it decoded, with the macros
 * filled from the saved login name and the current hour. PluginActivity then loads that URL, keeps
 * same-host links in its WebView and hands other links to an outside activity. The second test
 * removes the fragment while a request is still open, then completes that request both ways, and
 * passes if nothing throws.
 */
package com.meltetra.project.oem.activity.home.tabs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.webview.EVotingActivity;
import com.meltetra.project.oem.activity.webview.PluginActivity;
import com.meltetra.project.oem.utils.DateUtils;
import com.meltetra.project.oem.utils.ServiceMethod;
import com.meltetra.project.oem.utils.StdServerRequest;
import com.meltetra.project.oem.utils.UserConfig;
import com.ralsaria.framework2.ui.superlistview.SuperListview;
import com.ralsaria.framework2.utils.AppInitializer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The office tab: a tile opens its page, a web app's with the URL its macros make. */
@RunWith(RobolectricTestRunner.class)
public class OfficeAppTest {

	/** The get_appres reply: a built-in app and a web app whose URL names the user and the hour. */
	private static final String APPS = "[{\"status\":\"1\",\"type\":\"1\",\"app_guid\":\"WD_Vote\",\"guid\":\"vote\",\"title\":\"E-voting\"},"
			+ "{\"status\":\"0\",\"type\":\"2\",\"guid\":\"old\",\"title\":\"Old\",\"url\":\"http%3A%2F%2Fh%2Fold\"},"
			+ "{\"status\":\"1\",\"type\":\"2\",\"guid\":\"oa\",\"title\":\"OA\",\"factor\":\"\","
			+ "\"url\":\"http%3A%2F%2Fh%3A14132%2Fapps%2Foa%3Fuser%3D%5BLoginName%5D%26b%3D%5BBase64LoginName%5D%26time%3D%5BTime%5D\"}]";

	@After
	public void logout() {
		// Clears the user prefs that each test saves.
		UserConfig.clear();
	}

	@Test
	public void tilesOpenTheirPages() {
		// These prefs stand in for a logged-in user; the web app's user and b values below come
		// from login_name.
		AppInitializer.getPrefsHelper().savePref("login_name", "alice");
		AppInitializer.getPrefsHelper().savePref("login_pwd", "alice123");
		AppInitializer.getPrefsHelper().savePref("jid", "alice@h");
		AppInitializer.getPrefsHelper().savePref("username", "Alice Wang");
		AppInitializer.getPrefsHelper().savePref("host", "office.invalid");
		FragmentActivity home = Robolectric.setupActivity(FragmentActivity.class);
		IntegrationFragment office = IntegrationFragment.instance();
		// executePendingTransactions runs the add at once, so the fragment's view exists before
		// onSuccess fills the list.
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, office).commit();
		home.getSupportFragmentManager().executePendingTransactions();
		// The reply is passed straight to onSuccess, without any request.
		office.onSuccess(APPS);

		ListView tiles = ((SuperListview) office.getView().findViewById(R.id.refresh_list)).getList();
		// The reply holds three apps but only two tiles show, because the entry with status 0 is
		// left out. Position 0 is therefore E-voting and position 1 is OA.
		assertEquals(2, tiles.getAdapter().getCount());
		tiles.performItemClick(null, 1, 1);
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(PluginActivity.class.getName(), web.getComponent().getClassName());
		// Expected URL: the decoded OA URL with [LoginName] as alice, [Base64LoginName] as the
		// value shown, and [Time] as the current hour in DateUtils' format.
		String url = "http://h:14132/apps/oa?user=alice&b=YWxpY2U=&time=" + DateUtils.formatyyyyMMddHH(System.currentTimeMillis());
		assertEquals(url, web.getStringExtra("url"));

		// Starting PluginActivity from the captured intent checks the page side: its title comes
		// from the app's title, and wv_web loads the same URL.
		PluginActivity page = Robolectric.buildActivity(PluginActivity.class, web).setup().get();
		assertEquals("OA", page.getTitle().toString());
		WebView view = (WebView) page.findViewById(R.id.wv_web);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		// a link on the page's host opens in the page; one to another site opens in the browser
		WebViewClient links = shadowOf(view).getWebViewClient();
		// A link with the page's host and port (h:14132) loads in the WebView and becomes its last
		// URL. A link to another host leaves the last URL unchanged and starts an activity whose
		// data is the link.
		links.shouldOverrideUrlLoading(view, "http://h:14132/apps/oa/list");
		links.shouldOverrideUrlLoading(view, "http://elsewhere.invalid/page");
		assertEquals("http://h:14132/apps/oa/list", shadowOf(view).getLastLoadedUrl());
		assertEquals("http://elsewhere.invalid/page", shadowOf(page).getNextStartedActivity().getDataString());

		// The type 1 app with app_guid WD_Vote opens EVotingActivity rather than a web page.
		tiles.performItemClick(null, 0, 0);
		assertEquals(EVotingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** The app list that comes back once the user has left the tab is dropped. */
	@Test
	public void aReplyAfterTheTabIsGoneIsDropped() {
		// Only the host pref is saved here; no login values are set.
		AppInitializer.getPrefsHelper().savePref("host", "office.invalid");
		FragmentActivity home = Robolectric.setupActivity(FragmentActivity.class);
		IntegrationFragment office = IntegrationFragment.instance();
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, office).commit();
		home.getSupportFragmentManager().executePendingTransactions();
		// The request is registered with the fragment, and the fragment is then removed, so the
		// request outlives the fragment's view.
		StdServerRequest apps = new StdServerRequest(ServiceMethod.get_appres);
		office.addWSDLRequest(apps);
		home.getSupportFragmentManager().beginTransaction().remove(office).commit();
		home.getSupportFragmentManager().executePendingTransactions();

		// Both the success and the error callbacks fire on the detached fragment's request, and
		// idling runs anything they post. The test has no assertion and passes as long as none of
		// this throws.
		apps.onFinish("{\"flag\":1,\"msg\":\"[]\"}");
		apps.onError();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
