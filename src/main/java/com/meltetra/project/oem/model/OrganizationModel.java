/*
 * Models one entry of an organization listing: a jid, title, name, index, department id, item
 * type, two long values, and flags for selection and user display. compareTo sorts numeric indexes
 * in ascending order and breaks ties by name; equals and hashCode look only at jid, so two entries
 * with the same jid count as one in a HashSet or a HashMap key.
 */
package com.meltetra.project.oem.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.Collator;

public class OrganizationModel implements Serializable, Comparable<OrganizationModel>
{
    private String jid;
    private String title;
    private String index;
    private String deptId;
    private String name;
    /**
     * Plain longs, 0 until set; nothing in this class reads them.
     */
    private long prev;
    private long next;
    private String itemType;
    /* 是否以用户的方式展开 */
    private boolean showUser;
    
    /**
     * Starts as true, so a new model counts as selected until setSelected(false) is called.
     */
    private boolean selected = true;
    
    /** Orders by numeric index (empty counts as 999), then by name. */
    @Override
    public int compareTo(final OrganizationModel model)
    {
        int resultTag = 0;
        String otherIndex = model.getIndex();
        // TextUtils.isEmpty treats null and "" the same way. Double.parseDouble accepts values
        // such as "3" or "2.5", and any other non-empty index throws NumberFormatException. For
        // example, index "2" compared with an empty index gives 2 < 999, so this model sorts first
        // and the method returns -1.
        double left =
                Double.parseDouble(TextUtils.isEmpty(this.index) ? "999" : this.index);
        double right = Double.parseDouble(TextUtils.isEmpty(otherIndex) ? "999" : otherIndex);
        if (left > right)
        {
            resultTag = 1;
        }
        else if (left == right)
        {
            String name = model.getName();
            // Collator.getInstance uses the rules of the default locale rather than raw char
            // codes, and a new collator is fetched on every tie.
            Collator instance = Collator.getInstance();
            resultTag = instance.getCollationKey(this.name).compareTo(instance.getCollationKey(name));
        }
        else
        {
            resultTag = -1;
        }
        return resultTag;
    }
    
    @Override
    public boolean equals(final Object o)
    {
        // && binds more tightly than ?:, so the test reads as (is an OrganizationModel and jid is
        // not null) ? compare jids : false. A model whose jid is null therefore equals no model.
        return o instanceof OrganizationModel && jid != null ? jid.equals(((OrganizationModel) o).getJid()) : false;
    }
    
    /** Follows equals: models with the same jid hash alike. */
    @Override
    public int hashCode()
    {
        return jid != null ? jid.hashCode() : 0;
    }
    
    public String getDeptId()
    {
        return deptId;
    }
    
    public String getIndex()
    {
        return index;
    }
    
    public String getItemType()
    {
        return itemType;
    }
    
    public String getJid()
    {
        return jid;
    }
    
    public String getName()
    {
        return name;
    }
    
    public long getNext()
    {
        return next;
    }
    
    public long getPrev()
    {
        return prev;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public boolean isSelected()
    {
        return selected;
    }
    
    public boolean isShowUser()
    {
        return showUser;
    }
    
    public void setDeptId(final String deptId)
    {
        this.deptId = deptId;
    }
    
    public void setIndex(final String index)
    {
        this.index = index;
    }
    
    public void setItemType(final String itemType)
    {
        this.itemType = itemType;
    }
    
    public void setJid(final String jid)
    {
        this.jid = jid;
    }
    
    public void setName(final String name)
    {
        this.name = name;
    }
    
    public void setNext(final long next)
    {
        this.next = next;
    }
    
    public void setPrev(final long prev)
    {
        this.prev = prev;
    }
    
    public void setSelected(final boolean selected)
    {
        this.selected = selected;
    }
    
    public void setShowUser(final boolean showUser)
    {
        this.showUser = showUser;
    }
    
    public void setTitle(final String title)
    {
        this.title = title;
    }
    
}
