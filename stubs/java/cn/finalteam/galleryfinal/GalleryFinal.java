/*
 * Stand-in for GalleryFinal (cn.finalteam.galleryfinal), a picture picker that no registry reachable here
 * serves. It shows no screen: openCamera and openGallerySingle leave the picker open, and the phone program
 * or a test picks the picture by calling GalleryFinal.pickPicture(path). The file is copied into the picker's
 * cache folder (as the real picker hands over its own edited copy) and the copy goes to the open picker's
 * callback; a null path, a file that can't be read, or a picker used before init answers onHanlderFailure.
 */
package cn.finalteam.galleryfinal;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class GalleryFinal {
    public interface OnHanlderResultCallback {
        void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList);

        void onHanlderFailure(int requestCode, String errorMsg);
    }

    private static CoreConfig coreConfig;
    private static int requestCode;
    private static OnHanlderResultCallback callback;

    public static void init(CoreConfig config) {
        coreConfig = config;
    }

    public static void openCamera(int requestCode, OnHanlderResultCallback callback) {
        open(requestCode, callback);
    }

    public static void openGallerySingle(int requestCode, OnHanlderResultCallback callback) {
        open(requestCode, callback);
    }

    private static void open(int code, OnHanlderResultCallback resultCallback) {
        if (coreConfig == null) {
            resultCallback.onHanlderFailure(code, "GalleryFinal is not initialised");
            return;
        }
        requestCode = code;
        callback = resultCallback;
    }

    /** Picks the picture at path for the picker opened last; returns false when no picker is open. */
    public static boolean pickPicture(String path) {
        OnHanlderResultCallback resultCallback = callback;
        if (resultCallback == null) return false;
        callback = null;
        File source = path == null ? null : new File(path);
        if (source == null || !source.isFile() || !source.canRead()) {
            resultCallback.onHanlderFailure(requestCode, "no picture picked");
            return true;
        }
        File copy = new File(coreConfig.cacheFolder, source.getName());
        try {
            coreConfig.cacheFolder.mkdirs();
            if (!source.getCanonicalFile().equals(copy.getCanonicalFile())) {
                Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            resultCallback.onHanlderFailure(requestCode, e.getMessage());
            return true;
        }
        PhotoInfo photo = new PhotoInfo();
        photo.setPhotoPath(copy.getPath());
        List<PhotoInfo> result = new ArrayList<PhotoInfo>();
        result.add(photo);
        resultCallback.onHanlderSuccess(requestCode, result);
        return true;
    }

    public static void cleanCacheFile() {
        File[] files = coreConfig == null ? null : coreConfig.cacheFolder.listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }
}
