/*
 * Stand-in for Volley's HurlStack (see com.android.volley.Response): requests over HttpURLConnection,
 * the stack of a queue made without one.
 */
package com.android.volley.toolbox;

import com.android.volley.Request;
import com.android.volley.error.VolleyError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HurlStack implements HttpStack {

    @Override
    public <T> T perform(Request<T> request) throws IOException, VolleyError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            // Both timeouts are fixed in this stub. Volley's HurlStack sets both from the
            // request's timeout.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);
            long length = request.getBodyLength();
            // Only POST is set here. Volley's HurlStack sets whichever method the request names.
            if (request.getMethod() == Request.Method.POST) {
                connection.setRequestMethod("POST");
            }
            if (length >= 0) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(length);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    request.writeBody(out);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new VolleyError("HTTP " + status + " from " + request.getUrl());
            }
            try (InputStream in = connection.getInputStream()) {
                return request.parseResponse(in, connection.getContentLengthLong(), connection.getContentType());
            }
        } finally {
            connection.disconnect();
        }
    }
}
