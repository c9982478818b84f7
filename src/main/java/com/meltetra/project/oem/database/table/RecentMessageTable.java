/*
 * Maps tb_recent_message, which keeps one row per conversation per user holding the latest
 * content, its msg_type, last_time and a username. The string key joins the other party's jid with
 * the user id, so saving a newer message for the same pair refers to the same row.
 */
package com.meltetra.project.oem.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_recent_message")
public class RecentMessageTable {
	public RecentMessageTable() {
	}

	/**
	 * The key is jid and userId joined without a separator, so jid "a@h" with userId "7" gives id
	 * "a@h7". Later changes through setJid or setUserId do not update id.
	 */
	public RecentMessageTable(String jid, String username, String content, String type, long lastTime, String userId) {
		super();
		this.id = jid + userId;
		this.jid = jid;
		this.username = username;
		this.content = content;
		this.type = type;
		this.lastTime = lastTime;
		this.userId = userId;
	}

	/**
	 * A caller-set primary key. The no-argument constructor leaves it null, so it must come from
	 * setId or the six-argument constructor.
	 */
	@DatabaseField(id = true,columnName = "id")
	private String id;
	@DatabaseField(columnName = "other_jid")
	private String jid;
	@DatabaseField(columnName = "username")
	private String username;
	@DatabaseField(columnName = "content")
	private String content;
	/**
	 * The field type is stored in the column msg_type.
	 */
	@DatabaseField(columnName = "msg_type")
	private String type;
	@DatabaseField(columnName = "last_time")
	private long lastTime;
	@DatabaseField(columnName = "user_id")
	private String userId;

	public String getContent() {
		return content;
	}

	public String getId() {
		return id;
	}

	public String getJid() {
		return jid;
	}

	public long getLastTime() {
		return lastTime;
	}

	public String getType() {
		return type;
	}

	public String getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
