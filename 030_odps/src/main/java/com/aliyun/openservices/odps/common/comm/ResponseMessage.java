/*
 * Holds a reply's URI, status code, headers and body stream. Closing the message closes the body
 * stream. setContent lets a reader swap that stream, and close then closes the replacement
 * instead.
 */
package com.aliyun.openservices.odps.common.comm;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * A response of the service. Header names are looked up ignoring case.
 */
public class ResponseMessage implements Closeable {

  private String uri;
  private int statusCode;
  /**
   * CASE_INSENSITIVE_ORDER makes "content-type" and "Content-Type" the same key. If the given map
   * holds both spellings, whichever is put later wins.
   */
  private Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  private InputStream content;

  public ResponseMessage(String uri, int statusCode, Map<String, String> headers,
                         InputStream content) {
    this.uri = uri;
    this.statusCode = statusCode;
    if (headers != null) {
      this.headers.putAll(headers);
    }
    this.content = content;
  }

  public String getUri() {
    return uri;
  }

  public int getStatusCode() {
    return statusCode;
  }

  /**
   * True for the 2xx status codes.
   */
  public boolean isSuccessful() {
    // Uses integer division: 200 and 299 give 2, 304 gives 3 and 199 gives 1, so only 200 through
    // 299 pass.
    return statusCode / 100 == 2;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public InputStream getContent() {
    return content;
  }

  public void setContent(InputStream content) {
    this.content = content;
  }

  @Override
  public void close() throws IOException {
    if (content != null) {
      content.close();
    }
  }
}
