/*
 * Opens a file by guessing its MIME type from the extension and starting a view intent, with a
 * toast when no app can show it.
 */
package com.ralsaria.framework2.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class FileOpener {

    /**
     * Opens the file in an application that shows its type; a toast tells when there is none.
     */
    public static void openFile(Context context, File file) {
        String name = file.getName();
        // With no dot, lastIndexOf gives -1, so the whole name is taken: "README" becomes
        // "readme", and "photo.JPG" becomes "jpg".
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        // Needed when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开该文件的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
