/*
 * Stand-in for Volley's VolleyError (see com.android.volley.Response): why a request failed.
 */
package com.android.volley.error;

public class VolleyError extends Exception {

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
