package com.meltetra.project.oem.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The query of a URL as a map of decoded names to values; null when the URL has no query.
 */
public class UrlQueryParser {

	public static Map<String, String> getQuery(String url) {
		int start = url == null ? -1 : url.indexOf('?');
		if (start < 0) {
			// Null means no '?' at all; "a?" gives an empty map.
			return null;
		}
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : url.substring(start + 1).split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			// Names and values are decoded; a pair without '=' maps to "", e.g. "a?x&y=1" gives
			// x="" and y="1". A repeated name keeps its last value.
			query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return query;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
