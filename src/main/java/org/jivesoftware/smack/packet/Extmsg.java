/*
 * Builds an extmsg stanza by hand. toXML writes id, to, from, protocolid and needreply as
 * attributes when they are non-null. When a text id is set, it then adds one self-closing msg
 * child carrying textid and count.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Extmsg extends Packet {

	// 当前消息个数
	private String count;
	// 是否需要回执消息
	private String needReply;
	// 协议编号
	private String protocolId;
	// 消息标识符
	private String textId;

	/**
	 * Public and also exposed through getters and setters; toXML writes none of these swh_ fields.
	 */
	public String swh_appJid;
	public String swh_content;
	public String swh_event;
	public String swh_roomid;
	public String swh_title;
	public String swh_url;
	public String swh_username;

	public String getCount() {
		return count;
	}

	public String getNeedreply() {
		return needReply;
	}

	public String getProtocolid() {
		return protocolId;
	}

	public String getSwh_appJid() {
		return swh_appJid;
	}

	public String getSwh_content() {
		return swh_content;
	}

	public String getSwh_event() {
		return swh_event;
	}

	public String getSwh_roomid() {
		return swh_roomid;
	}

	public String getSwh_title() {
		return swh_title;
	}

	public String getSwh_url() {
		return swh_url;
	}

	public String getSwh_username() {
		return swh_username;
	}

	public String getTextid() {
		return textId;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public void setNeedreply(String needReply) {
		this.needReply = needReply;
	}

	public void setProtocolid(String protocolId) {
		this.protocolId = protocolId;
	}

	public void setSwh_appJid(String swh_appJid) {
		this.swh_appJid = swh_appJid;
	}

	public void setSwh_content(String swh_content) {
		this.swh_content = swh_content;
	}

	public void setSwh_event(String swh_event) {
		this.swh_event = swh_event;
	}

	public void setSwh_roomid(String swh_roomid) {
		this.swh_roomid = swh_roomid;
	}

	public void setSwh_title(String swh_title) {
		this.swh_title = swh_title;
	}

	public void setSwh_url(String swh_url) {
		this.swh_url = swh_url;
	}

	public void setSwh_username(String swh_username) {
		this.swh_username = swh_username;
	}

	public void setTextid(String textId) {
		this.textId = textId;
	}

	/**
	 * Attribute order is fixed as id, to, from, protocolid, needreply, and all but the id pass
	 * through StringUtils.escapeForXML. For example, id p1, to a@b, textid t9 and count 3 give
	 * <extmsg id="p1" to="a@b"><msg textid="t9" count="3"/></extmsg>. A packet with no text id
	 * yields an empty extmsg element. Count is written only inside msg, so setting count without a
	 * text id leaves the output unchanged.
	 */
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<extmsg");
		// Add the packet ID.
		if (getPacketID() != null) {
			buf.append(" id=\"").append(getPacketID()).append("\"");
		}
		// Add the TO attribute if it's not null.
		if (getTo() != null) {
			buf.append(" to=\"").append(StringUtils.escapeForXML(getTo()))
					.append("\"");
		}
		// Add the FROM attribute if it's not null.
		if (getFrom() != null) {
			buf.append(" from=\"").append(StringUtils.escapeForXML(getFrom()))
					.append("\"");
		}

		if (getProtocolid() != null) {
			buf.append(" protocolid=\"")
					.append(StringUtils.escapeForXML(getProtocolid()))
					.append("\"");
		}

		if (getNeedreply() != null) {
			buf.append(" needreply=\"")
					.append(StringUtils.escapeForXML(getNeedreply())).append("\"");
		}

		buf.append(">");
		if (getTextid() != null) {
			buf.append("<msg");
			buf.append(" textid=\"").append(
					StringUtils.escapeForXML(getTextid())).append("\"");
			buf.append(" count=\"").append(
					StringUtils.escapeForXML(getCount())).append("\"");
			buf.append("/>");
		}
		buf.append("</extmsg>");
		return buf.toString();
	}

}
