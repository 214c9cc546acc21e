/*
 * Builds a multipart/form-data body by hand for Volley. getBody writes each getParams() field,
 * then each getDataParts() file, as a part opened by the boundary, and finishes with the closing
 * delimiter. Subclasses supply the files by overriding getDataParts and the fields by overriding
 * getParams. The listener receives the whole NetworkResponse, status code and headers included.
 */
package com.valmemex.absenlite_hrd;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A Volley request that sends multipart/form-data: the text fields of getParams() and the files
 * of getDataParts(). The reply is handed on as it came.
 */
public class MultipartRequest extends Request<NetworkResponse> {

    private final Response.Listener<NetworkResponse> listener;
    /**
     * Fixed for each request from its creation time. The same value goes into the Content-Type
     * header and into every delimiter of the body, so both must come from this field.
     */
    private final String boundary = "absenlite-" + System.currentTimeMillis();

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /** The files to send, by field name. */
    protected Map<String, DataPart> getDataParts() throws AuthFailureError {
        // With null, only the text fields and the closing delimiter are written.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> field : params.entrySet()) {
                    // Example: with params {id=7} and no files, the body is --B, CRLF,
                    // Content-Disposition: form-data; name="id", a blank line, 7, CRLF, then --B--
                    // and CRLF, where B is the boundary.
                    write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n");
                }
            }
            Map<String, DataPart> parts = getDataParts();
            if (parts != null) {
                for (Map.Entry<String, DataPart> part : parts.entrySet()) {
                    write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + part.getKey() + "\"; filename=\"" + part.getValue().fileName
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    // The file bytes go in as they are, with no encoding, followed by the CRLF
                    // that ends the part.
                    body.write(part.getValue().content);
                    write(body, "\r\n");
                }
            }
            write(body, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            // getBody may only throw AuthFailureError, so a write failure is wrapped in one.
            throw new AuthFailureError("multipart body", e);
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The cache headers are parsed from the reply so that Volley's cache rules apply to it.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /** One file of the body: its name and bytes. */
    public static class DataPart {
        final String fileName;
        final byte[] content;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }
}
