package com.aliyun.odps.studio.integration.httpclient;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Prepares a request before it is sent: headers, cookies, signature.
 */
public interface RequestHandler {
    /**
     * Runs once, just before the request is sent; a null handler is skipped.
     */
    void handle(HttpUriRequest request);
}
