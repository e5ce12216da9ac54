package com.miraren.kdovp.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request that posts a multipart/form-data body: the text fields of getParams() (set
 * through setParams or overridden) and the parts of getFileParams(), where a FilePart value is
 * sent as a file under its map key as field name and a String value as one more text field.
 * The raw NetworkResponse goes to the listener.
 */
public class MultipartRequest extends Request<NetworkResponse> {

    private final String boundary = "ct-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;
    private Map<String, String> params = new HashMap<>();
    private Request.Priority priority = Request.Priority.NORMAL;

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /** A file sent in a multipart body. */
    public static class FilePart {
        private final String fileName;
        private final byte[] data;
        private final String mimeType;

        public FilePart(String fileName, byte[] data) {
            this(fileName, data, null);
        }

        public FilePart(String fileName, byte[] data, String mimeType) {
            this.fileName = fileName;
            this.data = data;
            this.mimeType = mimeType;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getData() {
            return data;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    /** The file parts (FilePart values) and extra text fields (String values), by field name. */
    protected Map<String, Object> getFileParams() {
        return new HashMap<>();
    }

    public void setPriority(Request.Priority priority) {
        this.priority = priority;
    }

    @Override
    public Request.Priority getPriority() {
        return priority;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Map<String, String> textParams = getParams();
            if (textParams != null) {
                for (Map.Entry<String, String> entry : textParams.entrySet()) {
                    writeTextPart(bos, entry.getKey(), entry.getValue());
                }
            }
            Map<String, Object> fileParams = getFileParams();
            if (fileParams != null) {
                for (Map.Entry<String, Object> entry : fileParams.entrySet()) {
                    if (entry.getValue() instanceof FilePart) {
                        writeFilePart(bos, entry.getKey(), (FilePart) entry.getValue());
                    } else if (entry.getValue() != null) {
                        writeTextPart(bos, entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }
            write(bos, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            throw new AuthFailureError("multipart body error", e);
        }
        return bos.toByteArray();
    }

    private void writeTextPart(ByteArrayOutputStream bos, String name, String value) throws IOException {
        write(bos, "--" + boundary + "\r\n");
        write(bos, "Content-Disposition: form-data; name=\"" + name + "\"\r\n");
        write(bos, "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
        write(bos, (value == null ? "" : value) + "\r\n");
    }

    private void writeFilePart(ByteArrayOutputStream bos, String name, FilePart part) throws IOException {
        write(bos, "--" + boundary + "\r\n");
        write(bos, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + part.getFileName() + "\"\r\n");
        write(bos, "Content-Type: " + (part.getMimeType() != null ? part.getMimeType() : "application/octet-stream") + "\r\n\r\n");
        if (part.getData() != null) bos.write(part.getData());
        write(bos, "\r\n");
    }

    private static void write(ByteArrayOutputStream bos, String text) throws IOException {
        bos.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        if (listener != null) listener.onResponse(response);
    }
}
