/*
 * Maps tb_message, which holds one chat message per row. Each row has a generated int id, the
 * other party's jid, sender and receiver, content, create_time, a read flag, the owning user_id, a
 * type, sender_jid and a uuid. The read flag and the type are kept as strings that default to "0".
 * The class implements Serializable, so a whole message object can go through Java serialization.
 */
package com.meltetra.project.oem.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "tb_message")
public class MessageTable implements Serializable {
	@DatabaseField(generatedId = true, columnName = "id")
	private int id;
	/**
	 * The field is named jid but is stored in the column other_jid.
	 */
	@DatabaseField(columnName = "other_jid")
	private String jid;
	@DatabaseField(columnName = "sender")
	private String sender;
	@DatabaseField(columnName = "receiver")
	private String receiver;
	@DatabaseField(columnName = "content")
	private String content;
	@DatabaseField(columnName = "create_time")
	private long createTime;
	/**
	 * This is a string flag, not a boolean. DatabaseUpdateUtil.upgradeMessageTable names this
	 * column literally and rewrites it to '1' or '0' while copying, so renaming the column also
	 * means changing that method.
	 */
	@DatabaseField(columnName = "isreaded",defaultValue = "0")
	private String isreaded;
	@DatabaseField(columnName = "user_id")
	private String userId;
	/**
	 * The message type is stored as a string, and the database fills in "0" when no value is
	 * given.
	 */
	@DatabaseField(defaultValue = "0",columnName = "type")
	private String type;
	@DatabaseField(columnName = "sender_jid")
	private String senderJid;
	@DatabaseField(columnName = "uuid")
	private String uuid;

	/**
	 * Every field is filled through setters; the database supplies id on insert.
	 */
	public MessageTable() {}
	
	public String getContent() {
		return content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getId() {
		return id;
	}

	public String getIsreaded() {
		return isreaded;
	}

	public String getJid() {
		return jid;
	}

	public String getReceiver() {
		return receiver;
	}

	public String getSender() {
		return sender;
	}

	public String getSenderJid() {
		return senderJid;
	}

	public String getType() {
		return type;
	}

	public String getUserId() {
		return userId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIsreaded(String isreaded) {
		this.isreaded = isreaded;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setSenderJid(String senderJid) {
		this.senderJid = senderJid;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
