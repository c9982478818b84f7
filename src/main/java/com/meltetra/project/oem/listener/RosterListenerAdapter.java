package com.meltetra.project.oem.listener;

import com.meltetra.project.oem.OrgRefreshEvent;

import java.util.List;

/**
 * Hears changes of the contact list and of contacts' presences; each method does nothing unless
 * overridden.
 */
public abstract class RosterListenerAdapter {

	public void onEntriesAdded(List<String> addresses) {
	}

	public void onEntriesDeleted(List<String> addresses) {
	}

	public void onEntriesUpdated(List<String> addresses) {
	}

	public void onPresenceChanged(OrgRefreshEvent event) {
	}
}
