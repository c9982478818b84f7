/*
 * Enum of remote method names; toString returns the stored name, so get_unread_count prints as
 * getUnreadCount.
 */
package com.meltetra.project.oem.utils;

public enum ServiceMethod {
	
	get_unread_count("getUnreadCount"),
	get_appres("get_appres"),
	get_user_online("GetUserOnline");
	
	private String methodName;

	ServiceMethod(String methodName){
		this.methodName = methodName;
	}

	@Override
	public String toString() {
		return this.methodName;
	}
}
