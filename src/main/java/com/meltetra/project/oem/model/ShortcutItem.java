/*
 * The base shortcut entry that ContactItem and OfficeItem extend: a label, an icon resource, the
 * Activity class to open, and id, type, image path and description strings.
 */
package com.meltetra.project.oem.model;

/**
 * 快捷方式
 */
public class ShortcutItem
{
    private String mLabel;

    /**
     * A resource id that stays 0 until set, and Android never assigns 0 to a real resource.
     */
    private int drawableResId;

    /**
     * Stores the class itself, not an instance of it.
     */
    private Class<?> toActivity;

    private String id;

    /**
     * A free string; OfficeItem's factories set it to "0" or "1".
     */
    private String type;

    private String imagePath;

    private String describe;

    public String getDescribe()
    {
        return describe;
    }

    public int getDrawableResId()
    {
        return drawableResId;
    }

    public String getId()
    {
        return id;
    }

    public String getImagePath()
    {
        return imagePath;
    }

    public Class<?> getToActivity()
    {
        return toActivity;
    }

    public String getType()
    {
        return type;
    }

    public String getmLabel()
    {
        return mLabel;
    }

    public void setDescribe(String describe)
    {
        this.describe = describe;
    }

    public void setDrawableResId(int drawableResId)
    {
        this.drawableResId = drawableResId;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public void setImagePath(String imagePath)
    {
        this.imagePath = imagePath;
    }
    
    public void setToActivity(Class<?> toActivity)
    {
        this.toActivity = toActivity;
    }
    
    public void setType(String type)
    {
        this.type = type;
    }
    
    public void setmLabel(String mLabel)
    {
        this.mLabel = mLabel;
    }
}
