package com.aliyun.odps.studio.integration.httpclient;

import org.apache.http.HttpResponse;

/**
 * Turns a response into the caller's result.
 */
public interface ResponseHandler<T> {
    /**
     * The response body is consumed after this returns, so read it here, not later.
     */
    T handle(HttpResponse response) throws Exception;
}
