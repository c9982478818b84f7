/*
 * Pairs a jid with an ADD or REMOVE operation. Both are set in the constructor and can later be
 * replaced through the setters.
 */
package com.meltetra.project.oem.model;

public class OfficeChangeModel
{
    private String jid;
    private OPERATION_TYPE operation;
    
    public OfficeChangeModel(final String jid, final OPERATION_TYPE operation)
    {
        this.jid = jid;
        this.operation = operation;
    }
    
    public String getJid()
    {
        return jid;
    }
    
    public OPERATION_TYPE getOperation()
    {
        return operation;
    }
    
    public void setJid(final String jid)
    {
        this.jid = jid;
    }
    
    public void setOperation(final OPERATION_TYPE operation)
    {
        this.operation = operation;
    }
    
    /**
     * Declared apart from MsgCount.OPERATION_TYPE, so the two enums are different types and cannot
     * be used in place of each other, even though their constant names are the same.
     */
    public enum OPERATION_TYPE
    {
        ADD,
        REMOVE;
    }
    
}
