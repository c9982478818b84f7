/*
 * Maps one row of the ORMLite table tb_addfriend: a friend request between the owning user
 * (user_id) and another party (other_jid, other_loginname), with an integer status and a last_time
 * value. The database generates the id. The getters and setters spelled with underscores read and
 * write the camel-case fields otherJid and otherLoginname.
 */
package com.meltetra.project.oem.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_addfriend")
public class AddFriendTable {
	/**
	 * generatedId makes the database assign this key when a row is created.
	 */
	@DatabaseField(generatedId = true, columnName = "id")
	private int id;
	@DatabaseField(columnName = "user_id")
	private String userId;
	@DatabaseField(columnName = "other_jid")
	private String otherJid;
	@DatabaseField(columnName = "other_loginname")
	private String otherLoginname; // 对方用户名
	/**
	 * An integer state code; this class gives no meaning to its values.
	 */
	@DatabaseField(columnName = "status")
	private int status; // 添加好友请求的状态
	@DatabaseField(columnName = "last_time")
	private long lastTime;

	/**
	 * ORMLite needs a no-argument constructor to build objects from rows it reads.
	 */
	public AddFriendTable() {
	}

	/**
	 * The arguments other_jid and other_loginname fill otherJid and otherLoginname. The argument
	 * order ends with status and then lastTime, which differs from ReqJoinTable's constructor.
	 */
	public AddFriendTable(int id, String userId, String other_jid, String other_loginname, int status, long lastTime) {
		this.id = id;
		this.userId = userId;
		this.otherJid = other_jid;
		this.otherLoginname = other_loginname;
		this.status = status;
		this.lastTime = lastTime;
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
