package com.aliyun.odps.studio.integration.httpclient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Sends a request by method and URI and hands the response to a handler; the response is consumed
 * afterwards so the connection goes back to the pool.
 */
public class HttpClientFacade {
    private final HttpClient httpClient;

    public HttpClientFacade(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Any method other than POST, PUT and DELETE is sent as a GET.
     */
    protected HttpUriRequest creatHttpRequest(String uri, HttpMethod method) {
        switch (method) {
            case POST:
                return new HttpPost(uri);
            case PUT:
                return new HttpPut(uri);
            case DELETE:
                return new HttpDelete(uri);
            default:
                return new HttpGet(uri);
        }
    }

    public <T> T access(String uri, HttpMethod method, ResponseHandler responseHandler) throws Exception {
        // The cast picks the RequestHandler overload; a bare null would be ambiguous with the
        // HttpEntity one.
        return access(uri, method, (RequestHandler) null, responseHandler);
    }

    /**
     * Sends the entity as the body of a POST or PUT.
     */
    public <T> T access(String uri, HttpMethod method, HttpEntity entity, ResponseHandler responseHandler)
            throws Exception {
        // Only POST and PUT requests take an entity; with GET or DELETE the cast fails with
        // ClassCastException while the request is prepared.
        return access(uri, method, request -> ((HttpEntityEnclosingRequest) request).setEntity(entity),
                responseHandler);
    }

    /**
     * The result has the type the handler gives.
     */
    @SuppressWarnings("unchecked")
    public <T> T access(String uri, HttpMethod method, RequestHandler requestHandler,
                        ResponseHandler responseHandler) throws Exception {
        HttpUriRequest request = creatHttpRequest(uri, method);
        if (requestHandler != null) {
            requestHandler.handle(request);
        }
        HttpResponse response = httpClient.execute(request);
        try {
            // The result type is not checked here; a handler giving another type fails with
            // ClassCastException where the caller assigns it.
            return (T) responseHandler.handle(response);
        } finally {
            // Runs even when the handler throws, so an unread body doesn't hold the connection;
            // the handler must read what it needs before returning.
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }
}
