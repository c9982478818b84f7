/*
 * Stand-in for the Volley fork's SimpleMultiPartRequest (see com.android.volley.Response): a POST of
 * multipart/form-data (text parts and files), reporting upload progress; the reply is handed on as text.
 */
package com.android.volley.request;

import com.android.volley.Request;
import com.android.volley.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SimpleMultiPartRequest extends Request<String> {

    private final String boundary = "volley-" + UUID.randomUUID();
    /** Each part: its head (boundary and headers) and then either text bytes or a file. */
    private final List<byte[]> heads = new ArrayList<>();
    private final List<Object> contents = new ArrayList<>();

    public SimpleMultiPartRequest(String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
    }

    public void addMultipartParam(String name, String contentType, String value) {
        heads.add(bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"\r\nContent-Type: " + contentType + "\r\n\r\n"));
        contents.add(bytes(value));
    }

    public void addFile(String name, String filePath) {
        File file = new File(filePath);
        heads.add(bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"));
        contents.add(file);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] tail() {
        return bytes("--" + boundary + "--\r\n");
    }

    @Override
    public long getBodyLength() {
        long length = tail().length;
        for (int i = 0; i < heads.size(); i++) {
            Object content = contents.get(i);
            length += heads.get(i).length + 2
                    + (content instanceof File ? ((File) content).length() : ((byte[]) content).length);
        }
        return length;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public void writeBody(OutputStream out) throws IOException {
        long total = getBodyLength();
        long written = 0;
        byte[] buffer = new byte[8192];
        for (int i = 0; i < heads.size(); i++) {
            out.write(heads.get(i));
            written += heads.get(i).length;
            Object content = contents.get(i);
            if (content instanceof File) {
                try (InputStream in = new FileInputStream((File) content)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        written += n;
                        postProgress(written, total);
                    }
                }
            } else {
                out.write((byte[]) content);
                written += ((byte[]) content).length;
            }
            out.write('\r');
            out.write('\n');
            written += 2;
        }
        out.write(tail());
        postProgress(total, total);
    }

    @Override
    public String parseResponse(InputStream in, long length, String contentType) throws IOException {
        return readString(in, contentType);
    }
}
