package com.meltetra.project.oem.utils;

import com.meltetra.project.oem.model.OrganizationModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user's view range: department ids mapped to whether their users are shown, and the users
 * taken in when the range is completed. isFirst answers true once after each clear, so the
 * completion runs once.
 */
public class SelectionCache {
	private static final SelectionCache instance = new SelectionCache();

	/**
	 * departments is concurrent on its own; users and first are guarded by the instance lock.
	 */
	private final Map<String, Boolean> departments = new ConcurrentHashMap<String, Boolean>();
	private final List<OrganizationModel> users = new ArrayList<OrganizationModel>();
	private boolean first = true;

	public static SelectionCache getInstance() {
		return instance;
	}

	public synchronized void clear() {
		departments.clear();
		users.clear();
		first = true;
	}

	public void put(String deptId, boolean showUser) {
		departments.put(deptId, showUser);
	}

	public void putAll(Map<String, Boolean> map) {
		departments.putAll(map);
	}

	public boolean get(String deptId) {
		Boolean showUser = deptId == null ? null : departments.get(deptId);
		// A missing department reads as false, the same as one whose users are hidden; containsKey
		// tells them apart.
		return showUser != null && showUser;
	}

	public boolean containsKey(String deptId) {
		return deptId != null && departments.containsKey(deptId);
	}

	public Set<String> keySet() {
		return departments.keySet();
	}

	public boolean isNull() {
		return departments.isEmpty();
	}

	public synchronized boolean isFirst() {
		// Read and reset in one locked step, so only one caller gets true between clears.
		boolean wasFirst = first;
		first = false;
		return wasFirst;
	}

	public synchronized void addUser(OrganizationModel model) {
		// Duplicates are judged by OrganizationModel.equals.
		if (!users.contains(model)) {
			users.add(model);
		}
	}

	public synchronized List<OrganizationModel> getUserList() {
		// A copy, so callers can iterate while users are added.
		return new ArrayList<OrganizationModel>(users);
	}
}
