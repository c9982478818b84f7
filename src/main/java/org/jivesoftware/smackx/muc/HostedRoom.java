package org.jivesoftware.smackx.muc;

import java.util.ArrayList;
import java.util.List;

/**
 * A room of the conference service as the company's server lists it: its JID and name, its kind
 * (conferencetype "0" discussion group, "1" group, "2" attribute group), subject, owner and admins.
 * The pinyin keys are filled in here for searching; rooms sort by them.
 */
public class HostedRoom implements Comparable<HostedRoom> {

	private final String jid;
	private final String name;
	private String conferencetype;
	private String subject;
	private String owner;
	private final List<String> adminlist = new ArrayList<String>();
	private String pinyin;
	private String pinyinShort;

	public HostedRoom(String jid, String name) {
		this.jid = jid;
		this.name = name;
	}

	public String getJid() {
		return jid;
	}

	public String getName() {
		return name;
	}

	public String getConferencetype() {
		return conferencetype;
	}

	public void setConferencetype(String conferencetype) {
		this.conferencetype = conferencetype;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/** The live list of the admins' JIDs. */
	public List<String> getAdminlist() {
		// A live list: the reply parser adds admins through it.
		return adminlist;
	}

	public String getmPinyin() {
		return pinyin;
	}

	public void setmPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getmPinyinShort() {
		return pinyinShort;
	}

	public void setmPinyinShort(String pinyinShort) {
		this.pinyinShort = pinyinShort;
	}

	/** By full pinyin, else by name, then by JID. */
	public int compareTo(HostedRoom other) {
		// Keys compare ignoring case. Ties fall to the JID, so two rooms with the same name still
		// sort apart and both stay in a sorted set. A null JID compares as "null".
		int order = key(this).compareToIgnoreCase(key(other));
		return order != 0 ? order : String.valueOf(jid).compareTo(String.valueOf(other.jid));
	}

	private static String key(HostedRoom room) {
		// Without pinyin the name is the key; a null name becomes "null".
		return room.pinyin != null ? room.pinyin : String.valueOf(room.name);
	}
}
