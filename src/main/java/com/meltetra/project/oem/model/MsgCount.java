/*
 * Wraps one ADD or REMOVE operation. It is set in the constructor and cannot change afterwards,
 * since the class has no setter.
 */
package com.meltetra.project.oem.model;

public class MsgCount
{
    private OPERATION_TYPE operation;
    
    public MsgCount(OPERATION_TYPE operation)
    {
        this.operation = operation;
    }
    
    public OPERATION_TYPE getOperation()
    {
        return operation;
    }
    
    public enum OPERATION_TYPE
    {
        ADD,
        REMOVE;
    }
    
}
