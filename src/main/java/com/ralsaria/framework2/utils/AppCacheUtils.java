package com.ralsaria.framework2.utils;

import android.content.Context;

import java.io.File;

/**
 * The application's cache folders: &lt;cache root&gt;/&lt;cacheDirName&gt;/&lt;folder type&gt;.
 */
public class AppCacheUtils {

    /**
     * Set by the application after start; read on every call.
     */
    public static String cacheDirName;

    public enum FolderType {
        photos, images, files, audios, videos, temps, downloads
    }

    /**
     * @return the folder's path, made if it does not exist yet
     */
    public static String getPathByFolderType(FolderType type) {
        Context context = AppInitializer.getContext();
        File root = context.getExternalCacheDir();
        // getExternalCacheDir gives null while shared storage is unavailable; internal cache is
        // used then.
        if (root == null) {
            root = context.getCacheDir();
        }
        // The enum constant's name is the folder name; for example, downloads gives
        // <root>/<cacheDirName>/downloads.
        File folder = new File(new File(root, cacheDirName), type.name());
        // Missing parent folders are made too, and the path is returned either way.
        folder.mkdirs();
        return folder.getPath();
    }
}
