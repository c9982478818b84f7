/*
 * Stand-in for the Volley fork the project uses (com.android.volley, with request.*, error.*, cache.*,
 * toolbox.* and Response.ProgressListener), which no registry reachable here serves: the callbacks a
 * request hands its result and its failure to on the main thread, and its progress to on the thread that transfers.
 */
package com.android.volley;

import com.android.volley.error.VolleyError;

public class Response {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    public interface ProgressListener {
        void onProgress(long transferredBytes, long totalSize);
    }
}
