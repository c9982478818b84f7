/*
 * Stand-in for Volley's Request (see Response): one HTTP exchange, run by a RequestQueue on a worker
 * thread; subclasses write the body and turn the reply into the value for the listener.
 */
package com.android.volley;

import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Request<T> {

    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private final int method;
    private final String url;
    private final Response.Listener<T> listener;
    private final Response.ErrorListener errorListener;
    private Response.ProgressListener progressListener;
    private Object tag;
    private volatile boolean canceled;

    protected Request(int method, String url, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /** Kept for the callers; this stand-in keeps no response cache, so every request goes out. */
    public void setShouldCache(boolean shouldCache) {
    }

    /** No callback runs for a canceled request; a transfer under way stops at its next block. */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setOnProgressListener(Response.ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /** Length of the body in bytes, or -1 when the request sends none. */
    public long getBodyLength() {
        return -1;
    }

    public String getBodyContentType() {
        return null;
    }

    public void writeBody(OutputStream out) throws IOException {
    }

    /** Reads the reply on the worker thread; contentType may be null and length -1. */
    public abstract T parseResponse(InputStream in, long length, String contentType) throws IOException;

    /** Reads a text reply in the charset its content type names, UTF-8 when it names none. */
    protected static String readString(InputStream in, String contentType) throws IOException {
        String charset = "UTF-8";
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) charset = part.substring(8).replace("\"", "");
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        return bytes.toString(charset);
    }

    /** Hands the progress of the body or the reply to the progress listener on the thread that transfers. */
    protected void postProgress(long transferred, long total) throws IOException {
        if (canceled) {
            throw new IOException("canceled");
        }
        Response.ProgressListener l = progressListener;
        if (l != null) l.onProgress(transferred, total);
    }

    protected void deliverResponse(T response) {
        if (listener != null) listener.onResponse(response);
    }

    protected void deliverError(VolleyError error) {
        if (errorListener != null) errorListener.onErrorResponse(error);
    }
}
