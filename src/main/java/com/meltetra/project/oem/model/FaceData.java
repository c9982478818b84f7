package com.meltetra.project.oem.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The built-in faces: drawables f0 to f89, sent as "<i@N.gif>". The panel shows them in pages of
 * 20, each page ending with the delete key.
 */
public class FaceData
{
    private static final int FACE_COUNT = 90;
    
    private static final int PAGE_SIZE = 20;
    
    public static List<List<String>> getFaceData()
    {
        List<List<String>> pages = new ArrayList<List<String>>();
        for (int i = 0; i < FACE_COUNT; i += PAGE_SIZE)
        {
            List<String> page = new ArrayList<String>();
            for (int j = i; j < Math.min(i + PAGE_SIZE, FACE_COUNT); j++)
            {
                page.add("drawable/f" + j);
            }
            page.add("delete_icon");
            pages.add(page);
        }
        return pages;
    }
    
    /**
     * The text a built-in face stands for when a message is shared as text.
     */
    public static String getFaceDes(int index)
    {
        return "[表情" + index + "]";
    }
}
