/*
 * Sends one request and waits for the whole answer: URL from Request.getUrl, headers copied, the
 * multipart body posted when present, then the response text read as UTF-8. Every outcome becomes
 * a Response, and the connection is always disconnected.
 */
package com.litesuits.http;

import android.content.Context;

import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.MultipartBody;
import com.litesuits.http.response.Response;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Runs requests synchronously over HttpURLConnection.
 */
public class LiteHttpClient {

    /**
     * Milliseconds; a timeout throws and ends as a status-0 response.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;

    private LiteHttpClient() {
    }

    /**
     * The context is not needed and may be null.
     */
    public static LiteHttpClient newApacheHttpClient(Context context) {
        return new LiteHttpClient();
    }

    /**
     * Never throws: a failure before an answer is kept as the response's exception.
     */
    public Response execute(Request request) {
        HttpURLConnection connection = null;
        try {
            // getUrl can throw HttpClientException; it lands in the catch below like any other
            // failure.
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // Headers must be set before the connection opens, which happens at getOutputStream or
            // getResponseCode.
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            MultipartBody body = request.getHttpBody();
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Set after the request's headers, so it replaces any Content-Type the caller
                // added; its boundary matches the one writeTo writes.
                connection.setRequestProperty("Content-Type", body.getContentType());
                OutputStream out = connection.getOutputStream();
                try {
                    body.writeTo(out);
                } finally {
                    out.close();
                }
            } else {
                connection.setRequestMethod("GET");
            }
            int status = connection.getResponseCode();
            // From 400 up the text comes from the error stream, so a server error still returns
            // its status and body; that stream can be null, leaving the text null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = null;
            if (in != null) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            }
            // The exception is null here even for statuses of 400 and up.
            return new Response(status, text, null);
        } catch (Exception e) {
            return new Response(0, null, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
