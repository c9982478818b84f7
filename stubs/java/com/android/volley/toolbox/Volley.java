/*
 * Stand-in for Volley's Volley (see com.android.volley.Response): makes a request queue.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {

    /** A queue over HttpURLConnection. */
    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue(new HurlStack());
    }

    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        return new RequestQueue(stack);
    }
}
