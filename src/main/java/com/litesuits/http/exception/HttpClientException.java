/*
 * Checked exception wrapping the encoding failure that Request.getUrl can meet while building the
 * query string.
 */
package com.litesuits.http.exception;

/**
 * Thrown when a request cannot be turned into a valid address.
 */
public class HttpClientException extends Exception {

    public HttpClientException(Throwable cause) {
        super(cause);
    }
}
