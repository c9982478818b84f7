/*
 * Maps tb_avatar, which stores an integer type and an avatar URL for each jid.
 */
package com.meltetra.project.oem.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_avatar")
public class AvatarTable {
	/**
	 * id = true makes the caller-supplied jid the primary key, so the table holds at most one
	 * avatar row per jid.
	 */
	@DatabaseField(id = true, columnName = "jid")
	private String jid;
	@DatabaseField(columnName = "type")
	private int type;
	@DatabaseField(columnName = "avatar_url")
	private String avatarUrl;

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getJid() {
		return jid;
	}

	public int getType() {
		return type;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setType(int type) {
		this.type = type;
	}
}
