package com.aliyun.odps.studio.integration.httpclient;

/**
 * The HTTP methods the studio's service clients send.
 */
public enum HttpMethod {
    /**
     * GET is also what HttpClientFacade sends for a method it doesn't map.
     */
    GET,
    POST,
    PUT,
    DELETE
}
