/*
 * Stand-in for Volley's HttpClientStack (see com.android.volley.Response): requests through the Apache
 * HttpClient it is given, so that the requests of one queue share that client's cookies (its session).
 * A client's connection manager may hold one connection only, so one request at a time goes through it.
 */
package com.android.volley.toolbox;

import com.android.volley.Request;
import com.android.volley.error.VolleyError;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpClientStack implements HttpStack {

    private final HttpClient client;

    public HttpClientStack(HttpClient client) {
        this.client = client;
    }

    @Override
    public <T> T perform(final Request<T> request) throws IOException, VolleyError {
        HttpUriRequest httpRequest;
        // Only POST is told apart here, and every other method goes out as a GET with no headers.
        // Volley's HttpClientStack builds a matching Apache request for each Request.Method and
        // adds the request's headers.
        if (request.getMethod() == Request.Method.POST) {
            HttpPost post = new HttpPost(request.getUrl());
            if (request.getBodyLength() >= 0) {
                AbstractHttpEntity entity = new AbstractHttpEntity() {
                    @Override
                    public boolean isRepeatable() {
                        return false;
                    }

                    @Override
                    public long getContentLength() {
                        return request.getBodyLength();
                    }

                    @Override
                    public InputStream getContent() {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void writeTo(OutputStream out) throws IOException {
                        request.writeBody(out);
                    }

                    @Override
                    public boolean isStreaming() {
                        return false;
                    }
                };
                entity.setContentType(request.getBodyContentType());
                post.setEntity(entity);
            }
            httpRequest = post;
        } else {
            httpRequest = new HttpGet(request.getUrl());
        }
        synchronized (client) {
            return perform(request, client.execute(httpRequest));
        }
    }

    private <T> T perform(Request<T> request, HttpResponse response) throws IOException, VolleyError {
        HttpEntity entity = response.getEntity();
        try {
            int status = response.getStatusLine().getStatusCode();
            // A status outside 2xx throws here, inside the stack. Volley's stack returns every
            // status as an HttpResponse, and its BasicNetwork decides what counts as an error.
            if (status < 200 || status >= 300) {
                throw new VolleyError("HTTP " + status + " from " + request.getUrl());
            }
            if (entity == null) {
                return request.parseResponse(new java.io.ByteArrayInputStream(new byte[0]), 0, null);
            }
            Header type = entity.getContentType();
            try (InputStream in = entity.getContent()) {
                return request.parseResponse(in, entity.getContentLength(), type == null ? null : type.getValue());
            }
        } finally {
            EntityUtils.consumeQuietly(entity);
        }
    }
}
