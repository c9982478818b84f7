/*
 * Collects a group's members as Member records, each holding affiliation, isfirst, name and
 * realname strings. Members are appended or inserted through addItem into a CopyOnWriteArrayList,
 * so readers can iterate getMembers while items are being added. getChildElementXML returns null,
 * so the object carries results rather than forming a request.
 */
package org.jivesoftware.smackx.packet;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.IQ;

public class GroupMemberList extends IQ implements Serializable
{
    private List<Member> members = new CopyOnWriteArrayList<Member>();
    
    
    /**
     * Inserts at index and shifts later members right. As with List.add, an index below zero or
     * above the current size throws IndexOutOfBoundsException.
     */
    public void addItem(int index, Member item)
    {
        // The lock is held on the member being added, not on the list, so two adds of different
        // members do not wait for each other. The list itself handles concurrent writes.
        synchronized (item)
        {
            members.add(index, item);
        }
    }
    
    public void addItem(Member item)
    {
        synchronized (item)
        {
            members.add(item);
        }
    }
    
    @Override
    public String getChildElementXML()
    {
        return null;
    }
    
    /**
     * Returns the live list, so callers see, and can change, the stored members.
     */
    public List<Member> getMembers()
    {
        return members;
    }
    
    
    public static class Member implements Serializable
    {
        private String affiliation;
        
        private String isfirst;
        
        private String name;
        
        private String realname;
        
        
        public String getAffiliation()
        {
            return affiliation;
        }
        
        public String getIsfirst()
        {
            return isfirst;
        }
        
        public String getName()
        {
            return name;
        }
        
        public String getRealname()
        {
            return realname;
        }
        
        public void setAffiliation(String affiliation)
        {
            this.affiliation = affiliation;
        }
        
        public void setIsfirst(String isfirst)
        {
            this.isfirst = isfirst;
        }
        
        public void setName(String name)
        {
            this.name = name;
        }
        
        public void setRealname(String realname)
        {
            this.realname = realname;
        }
        
        
    }
    
}
