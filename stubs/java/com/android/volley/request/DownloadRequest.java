/*
 * Stand-in for the Volley fork's DownloadRequest (see com.android.volley.Response): a GET whose reply is
 * written to a file, reporting its progress; the listener gets the file's path. The file is removed when
 * the transfer fails or is canceled, so a partial file is never taken for a download.
 *
 * The second slot takes either an ErrorListener or, as one caller passes, a second Listener<String>,
 * which is then handed the path on failure too.
 */
package com.android.volley.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadRequest extends Request<String> {

    private final String downloadPath;
    private final Object errorSlot;

    public DownloadRequest(String url, String downloadPath, Response.Listener<String> listener, Object errorSlot) {
        super(Method.GET, url, listener,
                errorSlot instanceof Response.ErrorListener ? (Response.ErrorListener) errorSlot : null);
        this.downloadPath = downloadPath;
        this.errorSlot = errorSlot;
    }

    @Override
    public String parseResponse(InputStream in, long length, String contentType) throws IOException {
        File file = new File(downloadPath);
        boolean done = false;
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long transferred = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                transferred += n;
                postProgress(transferred, length);
            }
            done = true;
        } finally {
            if (!done) file.delete();
        }
        return downloadPath;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void deliverError(VolleyError error) {
        if (errorSlot instanceof Response.ErrorListener) {
            super.deliverError(error);
        } else if (errorSlot instanceof Response.Listener) {
            ((Response.Listener<String>) errorSlot).onResponse(downloadPath);
        }
    }
}
