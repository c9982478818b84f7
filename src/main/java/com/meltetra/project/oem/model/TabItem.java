/*
 * Defines the tabs of two tab bars. Each tab ties a tag, a label resource and, where one is given,
 * an icon resource to the Fragment class it shows. The constructors are private and chain from the
 * fullest form down to the basic one, so tabs are made only by getMainData for the home screen and
 * by getSearchGroupData for group search.
 */
package com.meltetra.project.oem.model;

import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.home.tabs.ContactShortcutFragment;
import com.meltetra.project.oem.activity.home.tabs.IntegrationFragment;
import com.meltetra.project.oem.activity.home.tabs.MessageListFragment;
import com.meltetra.project.oem.activity.search.SearchAllGroupFragment;
import com.meltetra.project.oem.activity.search.SearchGroupFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs
 * 
 */
public class TabItem
{
    private String tag;
    
    private int stringRes;
    
    private int drawableRes;
    
    /**
     * Nothing in this class assigns it, so getDescribeRes returns 0 for each tab built here.
     */
    private int describeRes;
    
    /**
     * Stored as a class, not as a fragment instance.
     */
    private Class<?> clss;
    
    private TabItem(Class<?> clss, int stringRes)
    {
        this.stringRes = stringRes;
        setClss(clss);
    }
    
    private TabItem(String tag, Class<?> clss, int stringRes)
    {
        this(clss, stringRes);
        this.tag = tag;
    }
    
    private TabItem(String tag, Class<?> clss, int stringRes, int drawableRes)
    {
        this(tag, clss, stringRes);
        this.drawableRes = drawableRes;
    }
    
    public static List<TabItem> getMainData()
    {
        String[] tags = {"message", "contact", "office"};
        Class<?>[] clsses =
        {MessageListFragment.class, ContactShortcutFragment.class, IntegrationFragment.class};
        int[] stringRes = {R.string.page_message, R.string.page_contact, R.string.page_office};
        int[] drawableRes =
        {R.drawable.bottom_nav_message_selector, R.drawable.bottom_nav_contact_selector,
                R.drawable.bottom_nav_office_selector};
        List<TabItem> list = new ArrayList<TabItem>();
        // The loop runs over stringRes, so tags, clsses and drawableRes must be at least as long;
        // here all four arrays hold three entries.
        for (int i = 0; i < stringRes.length; i++)
        {
            list.add(new TabItem(tags[i], clsses[i], stringRes[i], drawableRes[i]));
        }
        return list;
    }
    
    public static List<TabItem> getSearchGroupData()
    {
        String[] tags =
        {"joingroup", "allgroup"};
        Class<?>[] clses =
        {SearchGroupFragment.class, SearchAllGroupFragment.class};
        int[] stringRes = {R.string.join_group, R.string.all_group};
        List<TabItem> list = new ArrayList<TabItem>();
        for (int i = 0; i < stringRes.length; i++)
        {
            // Uses the constructor without an icon, so these tabs return 0 from getDrawableRes.
            list.add(new TabItem(tags[i], clses[i], stringRes[i]));
        }
        return list;
    }
    
    public Class<?> getClss()
    {
        return clss;
    }
    
    public int getDescribeRes()
    {
        return describeRes;
    }
    
    public int getDrawableRes()
    {
        return drawableRes;
    }
    
    public int getStringRes()
    {
        return stringRes;
    }
    
    public String getTag()
    {
        return tag;
    }
    
    public void setClss(Class<?> clss)
    {
        this.clss = clss;
    }
}
