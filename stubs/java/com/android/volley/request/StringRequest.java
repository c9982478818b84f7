/*
 * Stand-in for the Volley fork's StringRequest (see com.android.volley.Response): a GET, or a POST of
 * form parameters, whose reply is handed on as text.
 */
package com.android.volley.request;

import com.android.volley.Request;
import com.android.volley.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Map;

public class StringRequest extends Request<String> {

    private byte[] body;

    public StringRequest(int method, String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public StringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
    }

    /** The form parameters a POST sends, URL-encoded in UTF-8. */
    public void setParams(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
            body = form.toString().getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public long getBodyLength() {
        return body == null || getMethod() == Method.GET ? -1 : body.length;
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public void writeBody(OutputStream out) throws IOException {
        out.write(body);
    }

    @Override
    public String parseResponse(InputStream in, long length, String contentType) throws IOException {
        // A reply whose content type names no charset is read as UTF-8 here, whereas Volley's
        // StringRequest falls back to ISO-8859-1.
        return readString(in, contentType);
    }
}
