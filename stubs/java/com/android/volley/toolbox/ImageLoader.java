/*
 * Stand-in for Volley's toolbox ImageLoader (see com.android.volley.Response): the listener that puts a
 * fetched picture into an ImageView.
 */
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.error.VolleyError;

public class ImageLoader {

    /** Receives the picture, or null while it is being fetched. */
    public interface ImageListener extends Response.Listener<Bitmap>, Response.ErrorListener {
    }

    /** Shows defaultImageResId until the picture arrives and errorImageResId if it can't be had. */
    public static ImageListener getImageListener(final ImageView view, final int defaultImageResId,
            final int errorImageResId) {
        return new ImageListener() {
            @Override
            public void onResponse(Bitmap bitmap) {
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                } else if (defaultImageResId != 0) {
                    view.setImageResource(defaultImageResId);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageResId != 0) view.setImageResource(errorImageResId);
            }
        };
    }
}
