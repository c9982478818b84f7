/*
 * A serializable pair of a jid and a display name, both null until set.
 */
package com.meltetra.project.oem.model;

import java.io.Serializable;

public class FriendModel implements Serializable
{
    /**
     * Fixed at 1, so Java serialization keeps reading older streams of this class after compatible
     * field changes.
     */
    private static final long serialVersionUID = 1L;
    private String jid;
    private String name;

    public String getJid()
    {
        return jid;
    }

    public String getName()
    {
        return name;
    }

    public void setJid(final String jid)
    {
        this.jid = jid;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

}
