package com.meltetra.project.oem.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Addresses on the company server that depend on the logged-in user: the organisation file, the
 * user's view range, and the single sign-on page of the office apps.
 */
public class LoginUrlBuilder {

	public static String getOrgURL() {
		return ServerUrlBuilder.getURLBy14132() + "/org/Organize.zip";
	}

	public static String getOrgViewRangeURL() {
		// The login name is encoded, so a name with spaces or '&' stays one parameter.
		return ServerUrlBuilder.getURLBy14132() + "/org/viewrange?UserName=" + encode(UserConfig.getLoginName());
	}

	/**
	 * The sign-on page for the user, followed by the query given (e.g. "sso&jump=...").
	 */
	public static String getEncodeURL(String query) {
		// The query is appended as given, not encoded.
		return ServerUrlBuilder.getURLBy14132() + "/apps/sso?UserName=" + encode(UserConfig.getLoginName()) + "&" + query;
	}

	/**
	 * The page of one of the company's built-in office apps for the user (e.g. "notice").
	 */
	public static String getAppURL(String app) {
		return ServerUrlBuilder.getURLBy14132() + "/apps/" + app + "?UserName=" + encode(UserConfig.getLoginName());
	}

	/**
	 * A null name gives an empty value, never the text "null".
	 */
	private static String encode(String text) {
		try {
			return URLEncoder.encode(text == null ? "" : text, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported in Java, so this fallback is not reached in practice.
			return text;
		}
	}
}
