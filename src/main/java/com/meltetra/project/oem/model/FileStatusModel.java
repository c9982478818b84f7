/*
 * Pairs a file name and a status string with the Android TextView that shows that status, so code
 * holding the model can update the view directly.
 */
package com.meltetra.project.oem.model;

import android.widget.TextView;

public class FileStatusModel
{
    private String filename;
    
    private String status;
    
    /**
     * Holds a reference to a view, so the view stays reachable for as long as the model does.
     */
    private TextView statusText;
    
    public String getFilename()
    {
        return filename;
    }
    
    public String getStatus()
    {
        return status;
    }
    
    public TextView getStatusText()
    {
        return statusText;
    }
    
    public void setFilename(String filename)
    {
        this.filename = filename;
    }
    
    public void setStatus(String status)
    {
        this.status = status;
    }
    
    public void setStatusText(TextView statusText)
    {
        this.statusText = statusText;
    }
    
}
