package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * IQ that submits a filled jabber:x:data form to the muc#owner namespace to configure a room.
 * Fields with no setter here are fixed: join and leave notice texts, rename flag, a 500-user cap,
 * members-only and moderated.
 */
public class CreateGroup extends IQ{

	private String roomName;
	
	private String subject;
	
	private String desc;
	
	private String intro;
	
	private String persistent;
	
	public String getDesc() {
		return desc;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"http://jabber.org/protocol/muc#owner\">");
		
		buf.append("<x type=\"submit\" xmlns=\"jabber:x:data\">");
		appendField(buf,  "leave", "离开了这个群组");
		appendField(buf, "join", "加入了这个群组");
		appendField(buf, "rename", "1");
		
		appendField(buf, "muc#roomconfig_roomname", roomName);
		appendField(buf, "muc#roomconfig_cgsubject", subject);
		appendField(buf, "muc#roomconfig_maxusers", String.valueOf(500));
		appendField(buf, "muc#roomconfig_roomdesc", desc);
		appendField(buf, "muc#roomconfig_roomintro",intro);
		appendField(buf, "muc#roomconfig_membersonly", "1");
		appendField(buf, "muc#roomconfig_moderatedroom", "1");
		// Sent as whatever string the caller set (empty when unset); no default is filled in here.
		appendField(buf, "muc#roomconfig_persistentroom", persistent);
		
		buf.append("</x>");
		buf.append("</query>");
		return buf.toString();
	}

	private StringBuilder appendField(StringBuilder buf, String key, String value){
		buf.append("<field var=\"");
		buf.append(key);
		buf.append("\"");
		buf.append(">");
		buf.append("<value>");
		// Every value goes through escapeForXML, so markup characters in user-entered names or
		// descriptions cannot break the form; the key is appended as is and must already be
		// XML-safe. A value never set is sent empty.
		if (value != null) {
			buf.append(StringUtils.escapeForXML(value));
		}
		buf.append("</value>");
		buf.append("</field>");
		return buf;
		
	}
	
	public String getIntro() {
		return intro;
	}

	public String getPersistent() {
		return persistent;
	}

	public String getRoomname() {
		return roomName;
	}

	public String getSubject() {
		return subject;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setPersistent(String persistent) {
		this.persistent = persistent;
	}

	public void setRoomname(String roomname) {
		this.roomName = roomname;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	

}
