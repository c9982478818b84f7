/*
 * A generic holder of an int code, a payload of type T and a version string.
 */
package com.meltetra.project.oem.model;

public class ValueHolder<T>
{
    
    private int code;
    
    private T payload;
    
    /**
     * Starts as "1.0" rather than null, so getV returns that value until setV is called.
     */
    private String version = "1.0";
    
    /**
     * getF and setF read and write the code field, which is 0 until set.
     */
    public int getF()
    {
        return code;
    }
    
    public T getP()
    {
        return payload;
    }
    
    public String getV()
    {
        return version;
    }
    
    public void setF(int code)
    {
        this.code = code;
    }
    
    public void setP(T payload)
    {
        this.payload = payload;
    }
    
    public void setV(String version)
    {
        this.version = version;
    }
    
}
