/*
 * Holds a plugin's identifiers, display data, addresses and settings as plain String fields, each
 * with one getter and one setter. Every value, including numeric-looking ones such as sort and
 * ver, stays in text form, and any field that was never set reads as null.
 */
package com.meltetra.project.oem.model;

import java.io.Serializable;

/**
 * 插件
 */
public class PluginModel implements Serializable
{
    /**
     * Fixed at 1, so Java serialization keeps reading older streams after compatible field
     * changes; changing this number makes those streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private String ID;
    private String guid;
    private String title;
    private String pic;
    private String url;
    private String interfaceUrl;
    private String open_way;
    private String factor;
    private String app_guid;
    /**
     * Kept as text, so sorting plugins by this field compares strings unless the caller parses it
     * first; as strings, "10" sorts before "9".
     */
    private String sort;
    private String configs;
    private String status;
    private String position;
    private String ver;
    private String type;
    private String UID;
    private String accountId;
    private String time;

    public String getAccountId()
    {
        return accountId;
    }

    public String getApp_guid()
    {
        return app_guid;
    }

    public String getConfigs()
    {
        return configs;
    }

    public String getFactor()
    {
        return factor;
    }

    public String getGuid()
    {
        return guid;
    }

    public String getID()
    {
        return ID;
    }

    public String getInterfaceUrl()
    {
        return interfaceUrl;
    }

    public String getOpen_way()
    {
        return open_way;
    }

    public String getPic()
    {
        return pic;
    }
    
    public String getPosition()
    {
        return position;
    }
    
    public String getSort()
    {
        return sort;
    }
    
    public String getStatus()
    {
        return status;
    }
    
    public String getTime()
    {
        return time;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public String getType()
    {
        return type;
    }
    
    public String getUID()
    {
        return UID;
    }
    
    public String getUrl()
    {
        return url;
    }
    
    public String getVer()
    {
        return ver;
    }

    public void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }

    public void setApp_guid(String app_guid)
    {
        this.app_guid = app_guid;
    }
    
    public void setConfigs(String configs)
    {
        this.configs = configs;
    }
    
    public void setFactor(String factor)
    {
        this.factor = factor;
    }
    
    public void setGuid(String guid)
    {
        this.guid = guid;
    }
    
    /**
     * The parameter differs from the field only by letter case, so the plain assignment already
     * targets the field without this.
     */
    public void setID(String iD)
    {
        ID = iD;
    }
    
    public void setInterfaceUrl(String interfaceUrl)
    {
        this.interfaceUrl = interfaceUrl;
    }
    
    public void setOpen_way(String open_way)
    {
        this.open_way = open_way;
    }
    
    public void setPic(String pic)
    {
        this.pic = pic;
    }
    
    public void setPosition(String position)
    {
        this.position = position;
    }

    public void setSort(String sort)
    {
        this.sort = sort;
    }
    
    public void setStatus(String status)
    {
        this.status = status;
    }
    
    public void setTime(String time)
    {
        this.time = time;
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    public void setType(String type)
    {
        this.type = type;
    }
    
    /**
     * As in setID, uID and UID are different names, so the assignment needs no this.
     */
    public void setUID(String uID)
    {
        UID = uID;
    }
    
    public void setUrl(String url)
    {
        this.url = url;
    }
    
    public void setVer(String ver)
    {
        this.ver = ver;
    }
}
