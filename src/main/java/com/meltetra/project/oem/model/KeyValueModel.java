/*
 * Holds three strings: key is read and written through getK and setK, value through getV and setV,
 * and extra through getJ and setJ.
 */
package com.meltetra.project.oem.model;

public class KeyValueModel
{
    
    /**
     * All three fields start as null.
     */
    private String key;
    
    private String value;
    
    private String extra;
    
    public String getJ()
    {
        return extra;
    }
    
    public String getK()
    {
        return key;
    }
    
    public String getV()
    {
        return value;
    }
    
    public void setJ(String extra)
    {
        this.extra = extra;
    }
    
    public void setK(String key)
    {
        this.key = key;
    }
    
    public void setV(String value)
    {
        this.value = value;
    }
    
}
