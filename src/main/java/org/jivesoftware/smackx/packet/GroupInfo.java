/*
 * Holds one group's details as plain strings: jid, name, subject, description, introduction and
 * creation date. The setters store each value and the getters return it unchanged. Serializable
 * lets the whole record be stored or passed on.
 */
package org.jivesoftware.smackx.packet;

import java.io.Serializable;

import org.jivesoftware.smack.packet.IQ;

public class GroupInfo extends IQ implements Serializable
{
	private String jid;
	
	private String name;
	
	private String subject;
	
	private String description;
	
	private String introduction;
	
	private String createdate;
	
	
	/**
	 * Returning null means this IQ adds no child element of its own, so the object serves only to
	 * carry values.
	 */
	@Override
	public String getChildElementXML() {
		return null;
	}
	
	public String getCreatedate() {
		return createdate;
	}
	public String getDescription() {
		return description;
	}
	public String getIntroduction() {
		return introduction;
	}
	public String getJid() {
		return jid;
	}
	public String getName() {
		return name;
	}
	public String getSubject() {
		return subject;
	}
	public void setCreatedate(String createdate) {
		this.createdate = createdate;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}
	public void setJid(String jid) {
		this.jid = jid;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	
}
