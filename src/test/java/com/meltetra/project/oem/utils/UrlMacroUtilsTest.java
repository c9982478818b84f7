/*
 * Checks how UrlMacroUtils.getMacroUrl turns a stored, percent-encoded app URL into the address to
 * open, for a user whose login values each test first saves as preferences. A JumpSSOurl tag
 * becomes the sign-on address on the saved host with the saved login name. An apk: URL gives its
 * package name and retypes the model. A DESLoginName macro is filled with the login name,
 * enciphered only when the model has a factor.
 */
package com.meltetra.project.oem.utils;

import static org.junit.Assert.assertEquals;

import com.meltetra.project.oem.model.PluginModel;
import com.ralsaria.framework2.utils.AppInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The targets an office web app's URL can name, and its DES macros. */
@RunWith(RobolectricTestRunner.class)
public class UrlMacroUtilsTest {

	@Before
	public void login() {
		AppInitializer.getPrefsHelper().savePref("login_name", "alice");
		AppInitializer.getPrefsHelper().savePref("login_pwd", "alice123");
		AppInitializer.getPrefsHelper().savePref("jid", "alice@h");
		AppInitializer.getPrefsHelper().savePref("username", "Alice Wang");
		AppInitializer.getPrefsHelper().savePref("host", "h");
	}

	@After
	public void logout() {
		UserConfig.clear();
	}

	/**
	 * Builds an app model of type 2 whose URL is given still percent-encoded and whose factor may
	 * be empty.
	 */
	private static PluginModel app(String url, String factor) {
		PluginModel model = new PluginModel();
		model.setType("2");
		model.setUrl(url);
		model.setFactor(factor);
		return model;
	}

	@Test
	public void signOnAndInstalledAppTargets() throws Exception {
		assertEquals("http://h:14132/apps/sso?UserName=alice&sso&jump=aHR0cDovL2gveA%3D%3D",
				UrlMacroUtils.getMacroUrl(app("%5BJumpSSOurl%5D%3Dhttp%3A%2F%2Fh%2Fx%5D", "")));
		assertEquals("http://h:14132/apps/sso?UserName=alice&sso&jump=aHR0cDovL2gveD9hPTE%3D",
				UrlMacroUtils.getMacroUrl(app("%5BJumpSSOurl%5D%3Dhttp%3A%2F%2Fh%2Fx%3Fa%3D1%5D", "")));

		PluginModel apk = app("apk%3A%2F%2Fcom.example.oa%2Fmain", "");
		assertEquals("com.example.oa", UrlMacroUtils.getMacroUrl(apk));
		assertEquals("3", apk.getType());
	}

	@Test
	public void desMacrosAreEncryptedWithTheFactorOnlyWhenThereIsOne() throws Exception {
		assertEquals("http://h/a?u=72B768C0138E07DA", UrlMacroUtils.getMacroUrl(app("http%3A%2F%2Fh%2Fa%3Fu%3D%5BDESLoginName%5D", "12345678")));
		// The same URL with an empty factor gets the login name as plain text, while the factor
		// 12345678 above gives sixteen uppercase hex digits in its place.
		assertEquals("http://h/a?u=alice", UrlMacroUtils.getMacroUrl(app("http%3A%2F%2Fh%2Fa%3Fu%3D%5BDESLoginName%5D", "")));
	}
}
