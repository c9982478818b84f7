/*
 * Wraps a single int status, which is 0 until setStatus is called.
 */
package com.meltetra.project.oem.model;

public class StatusModel
{
    private int status;
    
    public int getStatus()
    {
        return status;
    }
    
    public void setStatus(int status)
    {
        this.status = status;
    }
    
}
