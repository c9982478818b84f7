/*
 * Stand-in for Volley's HttpStack (see com.android.volley.Response): what carries a request over HTTP.
 */
package com.android.volley.toolbox;

import com.android.volley.Request;
import com.android.volley.error.VolleyError;

import java.io.IOException;

public interface HttpStack {

    /** Sends the request and returns its parsed reply; a status of 300 or more is a VolleyError. */
    <T> T perform(Request<T> request) throws IOException, VolleyError;
}
