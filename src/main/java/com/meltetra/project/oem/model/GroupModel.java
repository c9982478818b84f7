/*
 * Names a group and holds the list of its members.
 */
package com.meltetra.project.oem.model;

import java.util.List;

public class GroupModel
{
    /** 群名称 */
    private String groupName;
    
    /**
     * The constructor does not set it, so getList returns null until setList is called; setList
     * stores the list it is given, not a copy.
     */
    private List<MemberModel> list;
    
    public GroupModel(String groupName)
    {
        this.groupName=groupName;
    }
    
    public String getGroupName()
    {
        return groupName;
    }
    
    public List<MemberModel> getList()
    {
        return list;
    }
    
    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }
    
    public void setList(List<MemberModel> list)
    {
        this.list = list;
    }
    
}
