/*
 * Holds one contact entry for a shortcut list: the label, icon, target and type inherited from
 * ShortcutItem, plus a name, a position and a line flag.
 */
package com.meltetra.project.oem.model;

/**
 * 通讯账号Model
 */
public class ContactItem extends ShortcutItem
{
    /**
     * Starts as an empty string rather than null, and nothing in this class changes it.
     */
    private String nameShortPingyin = "";
    /** 联系人姓名 */
    private String name;
    /** 联系人的职位 */
    private String position;
    /**
     * Defaults to false until setLine is called.
     */
    private boolean line;

    public String getName()
    {
        return name;
    }
    
    public String getNameShortPingyin()
    {
        return nameShortPingyin;
    }
    
    public String getPosition()
    {
        return position;
    }
    
    public boolean isLine()
    {
        return line;
    }
    
    public void setLine(boolean line)
    {
        this.line = line;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }

    public void setPosition(String position)
    {
        this.position = position;
    }
    
}
