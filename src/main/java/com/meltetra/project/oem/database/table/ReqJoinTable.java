/*
 * Maps tb_reqjoin, where each row is a request that links another user (other_jid,
 * other_loginname) with a group (groupjid, groupname). Each row also has the owning user_id, an
 * integer status and last_time, and the database generates the id. The getters and setters spelled
 * with underscores read and write otherJid and otherLoginname.
 */
package com.meltetra.project.oem.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_reqjoin")
public class ReqJoinTable {
	/**
	 * generatedId makes the database assign the key on insert.
	 */
	@DatabaseField(generatedId = true, columnName = "id")
	private int id;
	@DatabaseField(columnName = "last_time")
	private long lastTime;
	@DatabaseField(columnName = "user_id")
	private String userId;
	@DatabaseField(columnName = "other_jid")
	private String otherJid;
	@DatabaseField(columnName = "other_loginname")
	private String otherLoginname; // 对方用户名
	@DatabaseField(columnName = "groupjid")
	private String groupjid;
	@DatabaseField(columnName = "groupname")
	private String groupname;
	/**
	 * An integer state code; this class gives no meaning to its values.
	 */
	@DatabaseField(columnName = "status")
	private int status;

	/**
	 * ORMLite needs a no-argument constructor to build objects from rows.
	 */
	public ReqJoinTable() {
	}

	/**
	 * The argument order is id, lastTime, userId, other jid, other login name, group jid, group
	 * name, then status. lastTime comes second here but last in AddFriendTable, so check the order
	 * when calling.
	 */
	public ReqJoinTable(int id, long lastTime, String userId, String other_jid, String other_loginname, String groupjid, String groupname, int status) {
		this.id = id;
		this.lastTime = lastTime;
		this.userId = userId;
		this.otherJid = other_jid;
		this.otherLoginname = other_loginname;
		this.groupjid = groupjid;
		this.groupname = groupname;
		this.status = status;
	}

	public String getGroupjid() {
		return groupjid;
	}

	public String getGroupname() {
		return groupname;
	}

	public int getId() {
		return id;
	}

	public long getLastTime() {
		return lastTime;
	}

	public String getOther_jid() {
		return otherJid;
	}

	public String getOther_loginname() {
		return otherLoginname;
	}

	public int getStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}

	public void setGroupjid(String groupjid) {
		this.groupjid = groupjid;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public void setOther_jid(String other_jid) {
		this.otherJid = other_jid;
	}

	public void setOther_loginname(String other_loginname) {
		this.otherLoginname = other_loginname;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
