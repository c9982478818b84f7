/*
 * Holds state, message, data and user strings with an int count, read and written through
 * single-letter accessors.
 */
package com.meltetra.project.oem.model;

public class TaskModel
{
    private String state;
    
    private String message;
    
    private String data;
    
    private String user;
    
    private int count;
    
    /**
     * getC returns count, getD data, getM message, getS state and getU user; count defaults to 0
     * and the strings to null.
     */
    public int getC()
    {
        return count;
    }
    
    public String getD()
    {
        return data;
    }
    
    public String getM()
    {
        return message;
    }
    
    public String getS()
    {
        return state;
    }
    
    public String getU()
    {
        return user;
    }
    
    public void setC(int count)
    {
        this.count = count;
    }
    
    public void setD(String data)
    {
        this.data = data;
    }
    
    public void setM(String message)
    {
        this.message = message;
    }
    
    public void setS(String state)
    {
        this.state = state;
    }
    
    public void setU(String user)
    {
        this.user = user;
    }
    
}
