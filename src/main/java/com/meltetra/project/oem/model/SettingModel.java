/*
 * Holds a mode string and a description string with two ints, level and flag, read and written
 * through single-letter accessors.
 */
package com.meltetra.project.oem.model;

public class SettingModel
{
    private String mode;
    
    private String desc;
    
    private int level;
    
    private int flag;
    
    public String getD()
    {
        return desc;
    }
    
    /**
     * getE returns flag and getF returns level, so these two letters do not match the field names;
     * both ints default to 0.
     */
    public int getE()
    {
        return flag;
    }
    
    public int getF()
    {
        return level;
    }
    
    public String getM()
    {
        return mode;
    }
    
    public void setD(String desc)
    {
        this.desc = desc;
    }
    
    public void setE(int flag)
    {
        this.flag = flag;
    }
    
    public void setF(int level)
    {
        this.level = level;
    }
    
    public void setM(String mode)
    {
        this.mode = mode;
    }
    
}
