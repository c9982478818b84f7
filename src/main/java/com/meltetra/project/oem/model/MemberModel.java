/*
 * Holds one group member: a username, a jid and a type string.
 */
package com.meltetra.project.oem.model;

public class MemberModel
{
    /** 群员用户名 */
    private String username;
    
    /**
     * A free-form string; this class checks no values, and the field starts as null like the
     * others.
     */
    private String type;
    
    /** 群员jid */
    private String jid;
    
    public String getJid()
    {
        return jid;
    }
    
    public String getType()
    {
        return type;
    }
    
    public String getUsername()
    {
        return username;
    }
    
    public void setJid(String jid)
    {
        this.jid = jid;
    }
    
    public void setType(String type)
    {
        this.type = type;
    }
    
    public void setUsername(String username)
    {
        this.username = username;
    }
    
}
