package com.aliyun.odps.studio.integration.httpclient;

/**
 * A request that could not be made, or that the server answered with a failing status.
 */
public class HttpAccessException extends RuntimeException {

    /**
     * Unchecked, so callers up the stack need not declare it.
     */
    public HttpAccessException(String message) {
        super(message);
    }

    public HttpAccessException(int statusCode, String message) {
        super(message);
    }
}
