/*
 * Describes the function buttons of a chat panel: each FunctionModel ties a FunctionType to an
 * icon resource and a label resource, and getFunctionList lays these out in pages of up to four.
 * The two arrays in getFunctionList follow the enum order, so a new FunctionType needs a drawable
 * and a string at the same position.
 */
package com.meltetra.project.oem.model;

import com.meltetra.project.oem.R;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

public class FunctionModel
{
    
    public enum FunctionType
    {
        image,
        photograph,
        file,
        location,
        sos
    }
    
    private FunctionType type;
    private int drawableRes;
    private int stringRes;
    
    public FunctionModel(FunctionType type, int drawableRes, int stringRes)
    {
        this.type = type;
        this.drawableRes = drawableRes;
        this.stringRes = stringRes;
    }
    
    public int getDrawableRes()
    {
        return drawableRes;
    }
    
    public int getStringRes()
    {
        return stringRes;
    }
    
    public FunctionType getType()
    {
        return type;
    }
    
    public static List<List<FunctionModel>> getFunctionList(Message.Type type)
    {
        int[] drawableList = {R.drawable.image_image, R.drawable.photograph_image, R.drawable.file_image,
                R.drawable.location_image, R.drawable.sos_image};
        
        int[] stringList = {R.string.image, R.string.photograph, R.string.file, R.string.location, R.string.sos};
        
        List<List<FunctionModel>> functionList = new ArrayList<List<FunctionModel>>();
        FunctionType[] types = FunctionType.values();
        // the last function (sos) is only offered in single chats
        int length = (type == Message.Type.chat) ? types.length : types.length - 1;
        // four functions per page
        int pageCount = length / 4 + ((length % 4 == 0) ? 0 : 1);
        // i is declared outside the inner loop, so each page carries on from where the previous
        // page stopped.
        for (int j = 0, i = 0; j < pageCount; j++)
        {
            List<FunctionModel> functions = new ArrayList<FunctionModel>();
            for (; i < length; i++)
            {
                functions.add(new FunctionModel(types[i], drawableList[i], stringList[i]));
                // Index 3 fills the last slot of the first page. A break skips the loop's own
                // increment, so i is advanced by hand; without that, item 3 would be added again
                // at the start of the next page. In a chat, page one gets indices 0 to 3 and page
                // two gets only sos at index 4.
                if (i == 3)
                {
                    i++;
                    break;
                }
            }
            functionList.add(functions);
        }
        return functionList;
        
    }
    
}
