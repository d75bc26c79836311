/*
 * Stand-in for the service SDK's REST client: sends requests for resource paths to the endpoint
 * over HTTP. The local service stand-in serves no REST protocol, so against it requests fail with
 * the connection error.
 */
package com.aliyun.odps.rest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.commons.transport.DefaultTransport;
import com.aliyun.odps.commons.transport.Request;
import com.aliyun.odps.commons.transport.Response;

public class RestClient {

  private final DefaultTransport transport;
  private String endpoint;
  private int connectTimeout = 10;
  private int readTimeout = 120;
  private int retryTimes = 3;

  public RestClient(DefaultTransport transport) {
    this.transport = transport == null ? new DefaultTransport() : transport;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public int getConnectTimeout() {
    return connectTimeout;
  }

  public void setConnectTimeout(int seconds) {
    this.connectTimeout = seconds;
  }

  public int getReadTimeout() {
    return readTimeout;
  }

  public void setReadTimeout(int seconds) {
    this.readTimeout = seconds;
  }

  public int getRetryTimes() {
    return retryTimes;
  }

  public void setRetryTimes(int retryTimes) {
    this.retryTimes = retryTimes;
  }

  public Response stringRequest(String resource, String method, Map<String, String> params,
                                Map<String, String> headers, String body) throws OdpsException {
    byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    return request(resource, method, params, headers, new ByteArrayInputStream(data), data.length);
  }

  public Response request(String resource, String method, Map<String, String> params,
                          Map<String, String> headers, InputStream body) throws OdpsException {
    return request(resource, method, params, headers, body, -1);
  }

  public Response request(String resource, String method, Map<String, String> params,
                          Map<String, String> headers, InputStream body, long bodyLength)
      throws OdpsException {
    if (endpoint == null) {
      throw new OdpsException("Endpoint required.");
    }
    StringBuilder url = new StringBuilder(endpoint).append(resource);
    if (params != null && !params.isEmpty()) {
      char sep = '?';
      for (Map.Entry<String, String> kv : params.entrySet()) {
        url.append(sep).append(ResourceBuilder.encode(kv.getKey()));
        if (kv.getValue() != null && !kv.getValue().isEmpty()) {
          url.append('=').append(ResourceBuilder.encode(kv.getValue()));
        }
        sep = '&';
      }
    }
    Request req = new Request(this);
    try {
      req.setURI(new URI(url.toString()));
    } catch (URISyntaxException e) {
      throw new OdpsException(e.getMessage(), e);
    }
    req.setMethod(Request.Method.valueOf(method));
    req.setHeaders(headers == null ? new HashMap<>() : new HashMap<>(headers));
    req.setParameters(params);
    if (body != null) {
      req.setBody(body);
      req.setBodyLength(bodyLength);
    }
    IOException last = null;
    for (int attempt = 0; attempt <= Math.max(0, retryTimes); attempt++) {
      try {
        Response r = transport.request(req);
        if (!r.isOK()) {
          throw new OdpsException("HTTP " + r.getStatus() + ": "
                                  + new String(r.getBody(), StandardCharsets.UTF_8));
        }
        return r;
      } catch (IOException e) {
        last = e;
        if (body != null) {
          break;
        }
      }
    }
    throw new OdpsException(last.getMessage(), last);
  }
}
