/*
 * Serializes a message that invites each jid in jidList to a room. It then appends the room
 * creator, creator jid, subject and the persisdent value as extra elements. Callers fill the list
 * and the strings through the setters before calling toXML, which reads them once and builds the
 * whole stanza as one string.
 */
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;

/**
 * message 类
 *
 */
public class InviteMessage extends Packet
{
    /**
     * Starts empty, so a message sent without any jids carries an x element that holds no invites.
     */
    private List<String> jidList = new ArrayList<String>();
    
    private String roomCreater;
    
    private String roomCreaterJid;
    
    private String roomSubject;
    
    private String persisdent;
    
    public List<String> getJidList()
    {
        return jidList;
    }
    
    public String getPersisdent()
    {
        return persisdent;
    }
    
    public String getRoomCreater()
    {
        return roomCreater;
    }
    
    public String getRoomCreaterJID()
    {
        return roomCreaterJid;
    }
    
    public String getRoomSubject()
    {
        return roomSubject;
    }
    
    /**
     * Replaces the list reference, so later changes to the passed list show up in the next toXML.
     */
    public void setJidList(List<String> jidList)
    {
        this.jidList = jidList;
    }
    
    public void setPersisdent(String persisdent)
    {
        this.persisdent = persisdent;
    }
    
    public void setRoomCreater(String roomCreater)
    {
        this.roomCreater = roomCreater;
    }
    
    public void setRoomCreaterJID(String roomCreaterJid)
    {
        this.roomCreaterJid = roomCreaterJid;
    }
    
    public void setRoomSubject(String roomSubject)
    {
        this.roomSubject = roomSubject;
    }
    
    @Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<message");
		// Only the to attribute is written. Without a recipient, the message opens with a bare
		// tag.
		if (getTo() != null) {
			buf.append(" to=\"").append(org.jivesoftware.smack.util.StringUtils.escapeForXML(getTo())).append("\">");
		} else {
			buf.append(">");
		}
		buf.append("<x xmlns=\"http://jabber.org/protocol/muc#user\">");
		// Each jid gets its own invite with an empty reason and enforce set to 1. For two jids,
		// two invite elements are written in list order.
		for(String jid : jidList){
			buf.append("<invite to=\"");
			buf.append(org.jivesoftware.smack.util.StringUtils.escapeForXML(jid));
			buf.append("\">");
			buf.append("<reason></reason>");
			buf.append("<enforce>1</enforce>");
			buf.append("</invite>");
		}
		
		buf.append("</x>");
		
		// These four elements sit directly in the message after the x element, and each value is
		// escaped before it is appended.
		buf.append("<RoomCreater>").append(org.jivesoftware.smack.util.StringUtils.escapeForXML(roomCreater)).append("</RoomCreater>");
		buf.append("<RoomCreaterJID>").append(org.jivesoftware.smack.util.StringUtils.escapeForXML(roomCreaterJid)).append("</RoomCreaterJID>");
		buf.append("<RoomSubject>").append(org.jivesoftware.smack.util.StringUtils.escapeForXML(roomSubject)).append("</RoomSubject>");
		buf.append("<Persisdent>").append(org.jivesoftware.smack.util.StringUtils.escapeForXML(persisdent)).append("</Persisdent>");
		buf.append("</message>");
		
		return buf.toString();
	}

    
    
}
