/*
 * Stand-in for the Volley fork's SimpleImageLoader (see com.android.volley.Response): fetches a picture
 * through a request queue, keeps it in a BitmapImageCache and hands it to an ImageListener.
 */
package com.android.volley.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;

import java.io.IOException;
import java.io.InputStream;

public class SimpleImageLoader {

    private final RequestQueue queue;
    private final BitmapImageCache cache;

    public SimpleImageLoader(RequestQueue queue, BitmapImageCache cache) {
        this.queue = queue;
        this.cache = cache;
    }

    /** A cached picture is handed on at once; otherwise the listener gets null, then the fetched one. */
    public void get(final String url, final ImageLoader.ImageListener listener) {
        Bitmap cached = cache.getBitmap(url);
        listener.onResponse(cached);
        if (cached != null) return;
        queue.add(new Request<Bitmap>(Request.Method.GET, url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                cache.putBitmap(url, bitmap);
                listener.onResponse(bitmap);
            }
        }, listener) {
            @Override
            public Bitmap parseResponse(InputStream in, long length, String contentType) throws IOException {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) throw new IOException("not a picture: " + url);
                return bitmap;
            }
        });
    }
}
