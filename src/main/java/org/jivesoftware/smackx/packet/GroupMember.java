/*
 * Requests a group's member list by asking, in the muc#user namespace, for the member, admin and
 * owner affiliations, followed by any extension XML.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * 获取群组成员列表
 *
 */
public class GroupMember extends IQ
{
    
    @Override
    public String getChildElementXML()
    {
    	return "<query xmlns=\"" + "http://jabber.org/protocol/muc#user\"" + "><item affiliation=\"member\" />"
                + "<item affiliation=\"admin\" />" + "<item affiliation=\"owner\" />" + getExtensionsXML()
                + "</query>";
    }
    
}
