package com.meltetra.project.oem.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The day (yyyy-MM-dd) each conversation's roaming history was last fetched, for this login only.
 */
public class RoamingMessageStore {
	private static final RoamingMessageStore instance = new RoamingMessageStore();

	/**
	 * Kept only in memory: empty after each start, and clear empties it for a new login.
	 */
	private final Map<String, String> dates = new ConcurrentHashMap<String, String>();

	public static RoamingMessageStore getInstance() {
		return instance;
	}

	public String getRoamingDate(String jid) {
		return jid == null ? null : dates.get(jid);
	}

	public void setRoamingDate(String jid, String ymd) {
		// A null JID or date is dropped, as the map cannot hold null.
		if (jid != null && ymd != null) {
			dates.put(jid, ymd);
		}
	}

	public void clear() {
		dates.clear();
	}
}
