/*
 * Describes an office application tile by adding a url, a time and a message count to the fields
 * inherited from ShortcutItem. Three static factories build the built-in tiles from parallel
 * arrays of labels, icons and target activities. getOfficeData returns type "0" tiles,
 * getSystemApp1 returns type "1" tiles as a list, and getSystemApp2 returns type "1" tiles in a
 * map under string keys. Each call creates new objects, so callers may change the tiles without
 * affecting later calls.
 */
package com.meltetra.project.oem.model;

import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.clockingin.ClockingInActivity;
import com.meltetra.project.oem.activity.webview.ApprovalActivity;
import com.meltetra.project.oem.activity.webview.EVotingActivity;
import com.meltetra.project.oem.activity.webview.NoticeActivity;
import com.meltetra.project.oem.activity.webview.OrgMessageActivity;
import com.meltetra.project.oem.activity.webview.TeamLogActivity;
import com.meltetra.project.oem.activity.webview.WriteLogActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组织应用
 */
public class OfficeItem extends ShortcutItem
{
    /** 链接 */
    private String toUrl;
    
    /** 时间显示 */
    private long date;
    
    /** 消息个数 */
    private int msgCount;
    
    public static List<OfficeItem> getOfficeData()
    {
        List<OfficeItem> appList = new ArrayList<OfficeItem>();
        
        String[] labels =
        {"组织资讯", "通知公告"};
        
        int[] drawable =
        {R.drawable.huixin_zzzx, R.drawable.huixin_tzgg};
        
        Class[] classes =
        {OrgMessageActivity.class, NoticeActivity.class};
        
        int oneAppListLength = labels.length;
        
        // The loop count comes from labels, so drawable and classes must have at least as many
        // entries; otherwise indexing them throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < oneAppListLength; i++)
        {
            // Only type, activity, label and icon are set, so toUrl, date and msgCount keep their
            // defaults of null and 0.
            OfficeItem o = new OfficeItem();
            o.setType("0");
            o.setToActivity(classes[i]);
            o.setmLabel(labels[i]);
            o.setDrawableResId(drawable[i]);
            appList.add(o);
        }
        
        return appList;
    }
    
    public static List<OfficeItem> getSystemApp1()
    {
        List<OfficeItem> appList = new ArrayList<OfficeItem>();
        
        String[] labels =
        {"团队日志", "写日志"};
        
        int[] drawable =
        {R.drawable.huixin_tdrz, R.drawable.huixin_xierizhi};
        
        Class[] classes =
        {TeamLogActivity.class, WriteLogActivity.class};
        
        int oneAppListLength = labels.length;
        
        for (int i = 0; i < oneAppListLength; i++)
        {
            OfficeItem o = new OfficeItem();
            o.setType("1");
            o.setToActivity(classes[i]);
            o.setmLabel(labels[i]);
            o.setDrawableResId(drawable[i]);
            appList.add(o);
        }
        
        return appList;
    }
    
    public static Map<String, OfficeItem> getSystemApp2()
    {
        // A HashMap keeps no insertion order, so callers that need a fixed order must look tiles
        // up by key.
        Map<String, OfficeItem> appList = new HashMap<String, OfficeItem>();
        
        String[] labels =
        {"电子考勤", "电子投票", "审批"};
        
        int[] drawable =
        {R.drawable.huixin_kq, R.drawable.huixin_dztp, R.drawable.huixin_sp};
        
        Class[] classes =
        {ClockingInActivity.class, EVotingActivity.class, ApprovalActivity.class};
        
        // The keys line up with labels by position; a duplicate key would make put replace the
        // tile stored earlier under it.
        String[] key =
        {"WD_Attendance", "WD_Vote", "WD_Approve"};
        
        int oneAppListLength = labels.length;
        
        for (int i = 0; i < oneAppListLength; i++)
        {
            OfficeItem o = new OfficeItem();
            o.setType("1");
            o.setToActivity(classes[i]);
            o.setmLabel(labels[i]);
            o.setDrawableResId(drawable[i]);
            appList.put(key[i], o);
        }
        
        return appList;
    }
    
    public long getDate()
    {
        return date;
    }
    
    public int getMsgCount()
    {
        return msgCount;
    }
    
    public String getToUrl()
    {
        return toUrl;
    }
    
    public void setDate(long date)
    {
        this.date = date;
    }
    
    public void setMsgCount(int msgCount)
    {
        this.msgCount = msgCount;
    }
    
    public void setToUrl(String toUrl)
    {
        this.toUrl = toUrl;
    }
    
}
