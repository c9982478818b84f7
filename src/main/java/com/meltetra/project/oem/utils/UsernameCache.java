package com.meltetra.project.oem.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Display names already looked up in the organisation file, keyed by lower-case JID.
 */
public class UsernameCache {
	private static final UsernameCache instance = new UsernameCache();

	private final Map<String, String> names = new ConcurrentHashMap<String, String>();

	public static UsernameCache getInstance() {
		return instance;
	}

	public String getUsername(String jid) {
		// Lower-casing the JID makes lookups ignore case.
		return jid == null ? null : names.get(jid.toLowerCase());
	}

	public void setUsername(String jid, String name) {
		// Empty names are not stored, so a failed lookup is tried again next time.
		if (jid != null && name != null && name.length() > 0) {
			names.put(jid.toLowerCase(), name);
		}
	}
}
