/* Stand-in for the service SDK's HTTP request of its REST protocol. */
package com.aliyun.odps.commons.transport;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import com.aliyun.odps.rest.RestClient;

public class Request {

  public enum Method {
    GET, PUT, POST, DELETE, HEAD
  }

  private final RestClient client;
  private URI uri;
  private Method method = Method.GET;
  private Map<String, String> headers = new HashMap<>();
  private Map<String, String> parameters = new HashMap<>();
  private InputStream body;
  private long bodyLength;

  public Request(RestClient client) {
    this.client = client;
  }

  public RestClient getRestClient() {
    return client;
  }

  public URI getURI() {
    return uri;
  }

  public void setURI(URI uri) {
    this.uri = uri;
  }

  public Method getMethod() {
    return method;
  }

  public void setMethod(Method method) {
    this.method = method;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  public void setHeader(String name, String value) {
    headers.put(name, value);
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  public InputStream getBody() {
    return body;
  }

  public void setBody(InputStream body) {
    this.body = body;
  }

  public long getBodyLength() {
    return bodyLength;
  }

  public void setBodyLength(long bodyLength) {
    this.bodyLength = bodyLength;
  }
}
