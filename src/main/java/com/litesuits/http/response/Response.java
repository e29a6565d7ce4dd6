/*
 * Immutable result built by LiteHttpClient: a status and text when the server answered, or status
 * 0, null text and the exception when it did not.
 */
package com.litesuits.http.response;

/**
 * The outcome of one request: the HTTP status and body, or the exception that stopped it.
 */
public class Response {

    private final int statusCode;
    private final String body;
    private final Exception exception;

    public Response(int statusCode, String body, Exception exception) {
        this.statusCode = statusCode;
        this.body = body;
        this.exception = exception;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Null on failure, and also when the server sent no readable stream.
     */
    public String getString() {
        return body;
    }

    /**
     * Null when the server answered.
     */
    public Exception getException() {
        return exception;
    }
}
