/*
 * Holds a user's uid, name, department, mail and web strings with an int level, read and written
 * through single-letter accessors.
 */
package com.meltetra.project.oem.model;

public class UserModel
{
    private String uid;
    
    private String name;
    
    private String dept;
    
    private String mail;
    
    private String web;
    
    private int level;
    
    /**
     * getC returns level and getO returns name, so those letters do not match the field names;
     * getD, getM, getU and getW return dept, mail, uid and web. The level defaults to 0.
     */
    public int getC()
    {
        return level;
    }
    
    public String getD()
    {
        return dept;
    }
    
    public String getM()
    {
        return mail;
    }
    
    public String getO()
    {
        return name;
    }
    
    public String getU()
    {
        return uid;
    }
    
    public String getW()
    {
        return web;
    }
    
    public void setC(int level)
    {
        this.level = level;
    }
    
    public void setD(String dept)
    {
        this.dept = dept;
    }
    
    public void setM(String mail)
    {
        this.mail = mail;
    }
    
    public void setO(String name)
    {
        this.name = name;
    }
    
    public void setU(String uid)
    {
        this.uid = uid;
    }
    
    public void setW(String web)
    {
        this.web = web;
    }
    
}
