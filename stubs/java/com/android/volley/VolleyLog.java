/*
 * Stand-in for Volley's VolleyLog (see Response): the switch the project turns off; when on, each
 * request and failure is written to android.util.Log.
 */
package com.android.volley;

public class VolleyLog {

    /**
     * Starts on here; Volley sets it from Log.isLoggable.
     */
    public static boolean DEBUG = true;
}
