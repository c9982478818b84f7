/*
 * Stand-in for the Volley fork's BitmapImageCache (see com.android.volley.Response): fetched pictures
 * kept in memory, up to an eighth of the heap, for the whole process.
 */
package com.android.volley.cache;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

public class BitmapImageCache {

    private static BitmapImageCache instance;

    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    /** The one cache of the process; a FragmentManager is not needed to keep it. */
    public static synchronized BitmapImageCache getInstance(FragmentManager fragmentManager) {
        if (instance == null) instance = new BitmapImageCache();
        return instance;
    }

    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
