/*
 * A value object for an outgoing request. The constructor copies the given header and parameter
 * maps into maps of its own, so later changes to the caller's maps do not reach it, and addHeader
 * changes only the copy. The body stream and its length are stored as given; nothing here reads or
 * checks them.
 */
package com.aliyun.openservices.odps.common.comm;

import com.aliyun.openservices.HttpMethod;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the service before it is sent: method, resource path, headers, query parameters
 * (a null value is a bare key) and body.
 */
public class RequestMessage {

  private HttpMethod method;
  private String resourcePath;
  /**
   * LinkedHashMap keeps headers and parameters in the order they were added; a signer that needs
   * sorted order has to sort them itself.
   */
  private Map<String, String> headers = new LinkedHashMap<String, String>();
  private Map<String, String> parameters = new LinkedHashMap<String, String>();
  private InputStream content;
  private long contentLength;

  public RequestMessage(HttpMethod method, String resourcePath, Map<String, String> headers,
                        Map<String, String> parameters, InputStream content, long contentLength) {
    this.method = method;
    this.resourcePath = resourcePath;
    if (headers != null) {
      this.headers.putAll(headers);
    }
    if (parameters != null) {
      this.parameters.putAll(parameters);
    }
    this.content = content;
    this.contentLength = contentLength;
  }

  public HttpMethod getMethod() {
    return method;
  }

  public String getResourcePath() {
    return resourcePath;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  /**
   * Replaces any header with exactly the same key. Keys are case-sensitive here, so "Date" and
   * "date" are two separate entries.
   */
  public void addHeader(String key, String value) {
    headers.put(key, value);
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public InputStream getContent() {
    return content;
  }

  public long getContentLength() {
    return contentLength;
  }
}
