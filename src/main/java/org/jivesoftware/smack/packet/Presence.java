/*
 * Builds a presence stanza's XML from its type, status, priority, show mode, language and an extra
 * ctype attribute, and gives a short text form for display. The setters keep type non-null and
 * ctype non-null, and they hold priority to a range, so toXML can read these fields without
 * checks. toXML writes each optional attribute or child element only when its value is set, and it
 * leaves out the default available type and mode.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Presence stanza with the company's "ctype" attribute: "enter" on the presences a room sends back
 * when the user enters it, "" on every other presence.
 */
public class Presence extends Packet {

	private Type type;
	private String status;
	/**
	 * Integer.MIN_VALUE marks "no priority". toXML then writes no priority element, and
	 * setPriority accepts it so a priority can be unset again.
	 */
	private int priority = Integer.MIN_VALUE;
	private Mode mode;
	private String language;
	/**
	 * Starts as "" and setCtype never stores null, so the length() call in toXML cannot throw.
	 */
	private String ctype = "";

	public Presence(Type type) {
		// Passing through setType means that constructing with a null type throws
		// NullPointerException.
		setType(type);
	}

	public boolean isAvailable() {
		return type == Type.available;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		if (type == null) {
			throw new NullPointerException("Type cannot be null");
		}
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** The priority, or Integer.MIN_VALUE when none is set. */
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		// Accepts -128 through 128 or the unset value. For example, 128 is kept, while 129 and
		// -129 throw.
		if (priority != Integer.MIN_VALUE && (priority < -128 || priority > 128)) {
			throw new IllegalArgumentException("Priority value " + priority
					+ " is not valid. Valid range is -128 through 128.");
		}
		this.priority = priority;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCtype() {
		return ctype;
	}

	/** A null ctype reads back as "". */
	public void setCtype(String ctype) {
		this.ctype = ctype == null ? "" : ctype;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<presence");
		if (getXmlns() != null) {
			buf.append(" xmlns=\"").append(getXmlns()).append('"');
		}
		if (language != null) {
			buf.append(" xml:lang=\"").append(language).append('"');
		}
		if (getPacketID() != null) {
			buf.append(" id=\"").append(getPacketID()).append('"');
		}
		if (getTo() != null) {
			buf.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append('"');
		}
		if (getFrom() != null) {
			buf.append(" from=\"").append(StringUtils.escapeForXML(getFrom())).append('"');
		}
		// The available type is the default and gets no attribute. An unavailable presence writes
		// type="unavailable".
		if (type != Type.available) {
			buf.append(" type=\"").append(type).append('"');
		}
		// The default empty ctype writes nothing. A ctype of "enter" is escaped and written as
		// ctype="enter".
		if (ctype.length() > 0) {
			buf.append(" ctype=\"").append(StringUtils.escapeForXML(ctype)).append('"');
		}
		buf.append('>');
		if (status != null) {
			buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
		}
		if (priority != Integer.MIN_VALUE) {
			buf.append("<priority>").append(priority).append("</priority>");
		}
		// Mode.available is left out just as a null mode is, so no show element appears for it.
		if (mode != null && mode != Mode.available) {
			buf.append("<show>").append(mode).append("</show>");
		}
		// Extensions and then any error follow the standard child elements, inside the closing
		// tag.
		buf.append(getExtensionsXML());
		if (getError() != null) {
			buf.append(getError().toXML());
		}
		return buf.append("</presence>").toString();
	}

	public String toString() {
		// A type of available with mode away and status "Lunch" gives "available: away (Lunch)".
		StringBuilder buf = new StringBuilder().append(type);
		if (mode != null) {
			buf.append(": ").append(mode);
		}
		if (status != null) {
			buf.append(" (").append(status).append(')');
		}
		return buf.toString();
	}

	public enum Type {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
	}

	public enum Mode {
		chat, available, away, xa, dnd
	}
}
