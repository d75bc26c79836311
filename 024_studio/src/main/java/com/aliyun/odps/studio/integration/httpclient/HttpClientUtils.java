package com.aliyun.odps.studio.integration.httpclient;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Builds the HTTP clients of the studio's service clients.
 */
public class HttpClientUtils {
    /**
     * 60 s of silence on an open connection, 10 s to connect; both in milliseconds.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 60000;
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;

    public static HttpClient createHttpClient() {
        return createHttpClient(DEFAULT_SOCKET_TIMEOUT, DEFAULT_CONNECT_TIMEOUT, true);
    }

    /**
     * A client with the given read and connect timeouts in milliseconds, following redirects or not.
     */
    public static HttpClient createHttpClient(int socketTimeout, int connectTimeout, boolean redirectsEnabled) {
        RequestConfig config = RequestConfig.custom()
            .setSocketTimeout(socketTimeout)
            .setConnectTimeout(connectTimeout)
            .setRedirectsEnabled(redirectsEnabled)
            .build();
        // useSystemProperties lets the JVM's proxy and SSL settings apply to these clients.
        return HttpClientBuilder.create().setDefaultRequestConfig(config).useSystemProperties().build();
    }
}
