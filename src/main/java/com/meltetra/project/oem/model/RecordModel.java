/*
 * Holds owner, title and key strings and two ints, count and delay, read and written through
 * single-letter accessors.
 */
package com.meltetra.project.oem.model;

public class RecordModel
{
    private String owner;
    private String title;
    private String key;
    private int count;
    private int delay;
    
    /**
     * getD returns delay and getI returns count; both ints are 0 until set.
     */
    public int getD()
    {
        return delay;
    }
    
    public int getI()
    {
        return count;
    }

    public String getK()
    {
        return key;
    }

    public String getO()
    {
        return owner;
    }

    public String getT()
    {
        return title;
    }
    
    public void setD(int delay)
    {
        this.delay = delay;
    }
    
    public void setI(int count)
    {
        this.count = count;
    }

    public void setK(String key)
    {
        this.key = key;
    }

    public void setO(String owner)
    {
        this.owner = owner;
    }

    public void setT(String title)
    {
        this.title = title;
    }

}
