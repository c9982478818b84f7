/*
 * A serializable record of one chat message: a type code and text content, file details (local
 * path, download path, name, total size), a duration, and status, protocol and read strings. Every
 * field is a wrapper type or a string, so any field that was never set reads as null.
 */
package com.meltetra.project.oem.model;

import java.io.Serializable;

public class MessageModel implements Serializable
{
    /**
     * Fixed at 1, so Java serialization does not reject older streams after compatible changes to
     * the fields.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Integer rather than int, so a caller that unboxes getMsgType into an int throws
     * NullPointerException when no type was set.
     */
    private Integer msgType;
    private String content;
    private String filePath;
    /**
     * Long allows null when the size is unknown; the same unboxing rule applies.
     */
    private Long totalSize;
    private String status;
    private String protocol;
    /**
     * A string, not a boolean, and this class does not restrict which values it may hold.
     */
    private String isreaded;
    private String filedownedpath;
    /**
     * Integer, with the same null rule as msgType.
     */
    private Integer duration;
    private String fileName;

    public String getContent()
    {
        return content;
    }

    public Integer getDuration()
    {
        return duration;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getFiledownedpath()
    {
        return filedownedpath;
    }

    public String getIsreaded()
    {
        return isreaded;
    }
    
    public Integer getMsgType()
    {
        return msgType;
    }
    
    public String getProtocol()
    {
        return protocol;
    }
    
    public String getStatus()
    {
        return status;
    }

    public Long getTotalSize()
    {
        return totalSize;
    }
    
    public void setContent(String content)
    {
        this.content = content;
    }

    public void setDuration(Integer duration)
    {
        this.duration = duration;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public void setFiledownedpath(String filedownedpath)
    {
        this.filedownedpath = filedownedpath;
    }

    public void setIsreaded(String isreaded)
    {
        this.isreaded = isreaded;
    }
    
    public void setMsgType(Integer msgType)
    {
        this.msgType = msgType;
    }
    
    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }
    
    public void setStatus(String status)
    {
        this.status = status;
    }
    
    public void setTotalSize(Long totalSize)
    {
        this.totalSize = totalSize;
    }
    
}
