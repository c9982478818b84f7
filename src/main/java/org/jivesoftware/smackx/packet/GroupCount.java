/*
 * Builds a request that carries only an empty query in the muc#count namespace. It also holds five
 * string values for room and user counts and limits. None of these values are written into the
 * request XML, and nothing here converts them to numbers.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * 查询群组的个数，以及当前的个数
 *
 */
public class GroupCount extends IQ
{
    private String ccurRoom;
    
    private String croomMax;
    
    private String cuserMax;
    
    private String droomMax;
    
    private String duserMax;
    

    public String getCcur_room()
    {
        return ccurRoom;
    }
    
    @Override
    public String getChildElementXML()
    {
        // The query element is fixed and self-closing, so setting any field never changes what is
        // sent.
        return "<query xmlns=\"http://jabber.org/protocol/muc#count\" />";
    }
    
    public String getCroom_max()
    {
        return croomMax;
    }
    
    public String getCuser_max()
    {
        return cuserMax;
    }
    
    public String getDroom_max()
    {
        return droomMax;
    }
    
    public String getDuser_max()
    {
        return duserMax;
    }
    
    public void setCcur_room(String ccur_room)
    {
        this.ccurRoom = ccur_room;
    }
    
    public void setCroom_max(String croom_max)
    {
        this.croomMax = croom_max;
    }
    
    public void setCuser_max(String cuser_max)
    {
        this.cuserMax = cuser_max;
    }
    
    public void setDroom_max(String droom_max)
    {
        this.droomMax = droom_max;
    }
    
    public void setDuser_max(String duser_max)
    {
        this.duserMax = duser_max;
    }
    
}
