/*
 * Carries a result string and a message string, both null until set; this class places no rule on
 * their values.
 */
package com.meltetra.project.oem.model;

public class ResultModel
{
    private String result;
    
    private String msg;
    
    public String getMsg()
    {
        return msg;
    }
    
    public String getResult()
    {
        return result;
    }
    
    public void setMsg(String msg)
    {
        this.msg = msg;
    }
    
    public void setResult(String result)
    {
        this.result = result;
    }
    
}
