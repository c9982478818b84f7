/*
 * Maps tb_room_subject, which stores one subject string for each room, keyed by room_jid.
 */
package com.meltetra.project.oem.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_room_subject")
public class RoomSubjectTable {
	public RoomSubjectTable() {
	}
	
	/**
	 * Sets both columns. roomJid is the primary key, so it must be set before the object is saved.
	 */
	public RoomSubjectTable(String roomJid, String subject) {
		this.roomJid = roomJid;
		this.subject = subject;
	}

	/**
	 * A caller-supplied primary key, so each room jid has at most one subject row.
	 */
	@DatabaseField(id = true,columnName = "room_jid")
	private String roomJid;
	@DatabaseField(columnName = "subject")
	private String subject;

	public String getRoomJid() {
		return roomJid;
	}

	public String getSubject() {
		return subject;
	}

	public void setRoomJid(String roomJid) {
		this.roomJid = roomJid;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
