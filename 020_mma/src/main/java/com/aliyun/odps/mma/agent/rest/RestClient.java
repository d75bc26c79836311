/*
 * Sends one HTTP request at a time through the JDK HttpClient. A relative path is joined to
 * mms.endpoint, and parameters are appended URL-encoded to the query. Any non-2xx reply becomes a
 * RestException, as do interrupts and I/O failures. The connect timeout is fixed when the bean is
 * built; the read timeout is applied to each request.
 */
package com.aliyun.odps.mma.agent.rest;

import com.aliyun.odps.mma.exception.RestException;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Plain HTTP calls beside the API client, such as the metadata upload to the URL the server hands
 * out. Timeouts come from the ini's [agent] section, in seconds.
 */
@Component
public class RestClient {
    @Value("${mms.endpoint:}")
    String mmsEndpoint;

    /**
     * In seconds; used as each request's overall timeout.
     */
    @Value("${agent.http_conn_read_timeout:60}")
    int readTimeout;

    private final HttpClient httpClient;

    /**
     * The connect timeout is baked into the client here, so changing it needs a new bean.
     */
    public RestClient(@Value("${agent.http_conn_timeout:10}") int connTimeout) {
        httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(connTimeout)).build();
    }

    /**
     * Sends one request and returns the answer's body. A url that is not full is taken relative to
     * mms.endpoint. Any answer other than 2xx is a RestException.
     */
    public byte[] request(String method, String url, Map<String, String> params, byte[] body,
                          Map<String, String> headers, boolean isFullUrl) throws RestException {
        if (!isFullUrl) {
            String endpoint = mmsEndpoint.startsWith("http") ? mmsEndpoint : "http://" + mmsEndpoint;
            url = endpoint + url;
        }
        if (Objects.nonNull(params) && !params.isEmpty()) {
            // Adds "&" when the url already has a query: params {a: "b c"} on "/x?y=1" give
            // "/x?y=1&a=b+c", in the map's iteration order.
            url += (url.contains("?") ? "&" : "?") + params.entrySet().stream()
                    .map(e -> enc(e.getKey()) + "=" + enc(e.getValue()))
                    .collect(Collectors.joining("&"));
        }
        // A null body sends the method with no body at all.
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(readTimeout))
                .method(method, Objects.isNull(body) ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofByteArray(body));
        if (Objects.nonNull(headers)) {
            headers.forEach(rb::header);
        }
        try {
            HttpResponse<byte[]> res = httpClient.send(rb.build(), HttpResponse.BodyHandlers.ofByteArray());
            // Integer division keeps all of 200 to 299: 204/100 is 2, while 301/100 is 3 and
            // fails.
            if (res.statusCode() / 100 != 2) {
                // The message carries the reply body decoded as UTF-8, so the server's error text
                // reaches the caller.
                throw new RestException(String.format("%s %s failed with status %d: %s", method, url,
                        res.statusCode(), new String(res.body(), StandardCharsets.UTF_8)));
            }
            return res.body();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up still sees that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new RestException(e);
        } catch (java.io.IOException | IllegalArgumentException e) {
            throw new RestException(e);
        }
    }

    private static String enc(String s) {
        // Form encoding in UTF-8; a space becomes "+" and non-ASCII characters become %XX bytes.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
