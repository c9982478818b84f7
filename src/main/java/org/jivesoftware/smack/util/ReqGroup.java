package org.jivesoftware.smack.util;

/**
 * Group named in a join request: the room's JID and its name.
 */
public class ReqGroup {

	/**
	 * Message.toXML writes both inside a reqgroup element; a null value is left out.
	 */
	private String groupjid;
	private String groupname;

	public String getGroupjid() {
		return groupjid;
	}

	public void setGroupjid(String groupjid) {
		this.groupjid = groupjid;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}
}
