/*
 * Holds each contact's presence level in one shared map that any thread may read or write.
 */
package com.meltetra.project.oem.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Last known presence level of each contact, keyed by bare JID: 500 online, 300 away, 0 offline
 * or unknown.
 */
public class PresenceCache {
	private static final PresenceCache instance = new PresenceCache();

	private final Map<String, Integer> presences = new ConcurrentHashMap<String, Integer>();

	public static PresenceCache getInstance() {
		return instance;
	}

	public int getPresence(String jid) {
		// A null JID or a contact never set reads as 0. The resource is dropped, so all devices of
		// one contact share one level.
		Integer level = jid == null ? null : presences.get(StringUtils.parseBareAddress(jid));
		return level == null ? 0 : level;
	}

	public void setPresence(String jid, int level) {
		// ConcurrentHashMap refuses null keys, so a null JID is ignored instead of throwing.
		if (jid != null) {
			presences.put(StringUtils.parseBareAddress(jid), level);
		}
	}

	public void clear() {
		// After clearing, every contact reads as 0 until set again.
		presences.clear();
	}
}
