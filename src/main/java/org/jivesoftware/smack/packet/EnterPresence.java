/*
 * Writes a multi-user-chat join presence by hand. toXML combines the optional ctype and rjid
 * attributes with a to address that gets the local part of rjid as a nickname. It then adds an
 * empty muc x element, a show element and any error.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class EnterPresence extends Packet {

	private String ctype;
	private String rjid;
	private Mode mode = null;

	public String getCtype() {
		return ctype;
	}

	public Mode getMode() {
		return mode;
	}

	public String getRjid() {
		return rjid;
	}

	public void setCtype(String ctype) {
		this.ctype = ctype;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setRjid(String rjid) {
		this.rjid = rjid;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<presence");
		if (getCtype() != null) {
			buf.append(" ctype=\"").append(ctype).append("\"");
		}
		if (getRjid() != null) {
			buf.append(" rjid=\"").append(rjid).append("\"");
		}
		if (getTo() != null) {
			// the room nickname is the local part of rjid; without rjid the presence goes to the room
			buf.append(" to=\"").append(StringUtils.escapeForXML(getTo()));
			if (rjid != null) {
				// For to room@conf and rjid u1@host the attribute becomes to="room@conf/u1"; an
				// rjid with no @ is appended whole.
				buf.append("/" + rjid.split("@")[0]);
			}
			buf.append("\"");
		}

		buf.append(">");
		buf.append("<x xmlns=\"http://jabber.org/protocol/muc\"/>");
		// Both a null mode and available produce an empty show element, so a show element is
		// always written. Other modes write their enum name, such as <show>dnd</show>.
		if (mode != null && mode != Mode.available) {
			buf.append("<show>").append(mode).append("</show>");
		}
		if (mode == null || mode == Mode.available) {
			buf.append("<show>").append("</show>");
		}
		XMPPError error = getError();
		if (error != null) {
			buf.append(error.toXML());
		}
		buf.append("</presence>");
		return buf.toString();
	}

	public enum Mode {
	
	
		chat,

		/**
		 * Available.
		 */
		available,

		/**
		 * Away.
		 */
		away,

		/**
		 * Extended away.
		 */
		xa,

		/**
		 * Do not disturb.
		 */
		dnd;
		
		
	}
	
}
