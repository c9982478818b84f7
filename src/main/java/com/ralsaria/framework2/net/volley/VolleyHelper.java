/*
 * Holds the app-wide Volley queues and the image loader in static fields, which init fills and
 * BaseApplication.onCreate calls init. Until then each getter throws IllegalStateException.
 */
package com.ralsaria.framework2.net.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.cache.BitmapImageCache;
import com.android.volley.cache.SimpleImageLoader;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.Volley;

import org.apache.http.impl.client.DefaultHttpClient;

public class VolleyHelper {

    private static RequestQueue requestQueue;
    private static RequestQueue sessionRequestQueue;
    private static SimpleImageLoader imageLoader;

    public static SimpleImageLoader getImageLoader() {
        if (null == imageLoader)
            throw new IllegalStateException("ImageLoader not initialized");
        return imageLoader;
    }

    public static RequestQueue getRequestQueue() {
        if (null == requestQueue)
            throw new IllegalStateException("RequestQueue not initialized");
        return requestQueue;
    }

    public static RequestQueue getRequestQueueWithSession() {
        if (null == sessionRequestQueue)
            throw new IllegalStateException("RequestQueue not initialized");
        return sessionRequestQueue;
    }

    /**
     * Each call replaces all three objects; the session queue sends through one DefaultHttpClient,
     * while the plain queue uses Volley's default network stack.
     */
    public static void init(Context context) {
        // 所有请求共用同一个 DefaultHttpClient，以保持会话
        sessionRequestQueue = Volley.newRequestQueue(context, new HttpClientStack(new DefaultHttpClient()));
        requestQueue = Volley.newRequestQueue(context);
        // Images are loaded through the plain queue, not the session queue.
        imageLoader = new SimpleImageLoader(requestQueue, BitmapImageCache.getInstance(null));
    }

}
