/*
 * Collects what LiteHttpClient needs: the base address and parameters become one URL through
 * getUrl, the header map is read as is, and the presence of a body picks the method. Setters
 * return this so calls chain.
 */
package com.litesuits.http.request;

import com.litesuits.http.exception.HttpClientException;
import com.litesuits.http.request.content.MultipartBody;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request: address, query parameters, headers and an optional multipart body. It is a
 * GET without a body and a POST with one; the parameters always travel in the query string.
 */
public class Request {

    private final String url;
    /**
     * Insertion order is kept, so the query lists parameters in the order first added; adding a
     * key again replaces its value in place. Null values stay here and are dropped by getUrl.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * getHeaders returns this map itself, and LiteHttpClient iterates it directly.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private MultipartBody httpBody;

    public Request(String url) {
        this.url = url;
    }

    public Request addUrlParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    /**
     * A null value is skipped.
     */
    public Request addHeader(String key, String value) {
        if (value != null) {
            headers.put(key, value);
        }
        return this;
    }

    public Request setHttpBody(MultipartBody body) {
        this.httpBody = body;
        return this;
    }

    public MultipartBody getHttpBody() {
        return httpBody;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The address with the parameters (null values left out) as a UTF-8 encoded query string.
     */
    public String getUrl() throws HttpClientException {
        StringBuilder sb = new StringBuilder(url);
        // An address that already has a query gets its parameters joined with &.
        char separator = url.contains("?") ? '&' : '?';
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                // URLEncoder writes a space as + and reserved characters as %XX: base /a with a=1
                // and b set to x y gives /a?a=1&b=x+y.
                sb.append(separator)
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset on Java, but the checked exception must still be
            // handled.
            throw new HttpClientException(e);
        }
        return sb.toString();
    }
}
