/* Stand-in for the service SDK's HTTP response: status, headers and body. */
package com.aliyun.odps.commons.transport;

import java.util.Map;

public class Response {
  private final int status;
  private final Map<String, String> headers;
  private final byte[] body;

  public Response(int status, Map<String, String> headers, byte[] body) {
    this.status = status;
    this.headers = headers;
    this.body = body;
  }

  public int getStatus() {
    return status;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public String getHeader(String name) {
    for (Map.Entry<String, String> e : headers.entrySet()) {
      if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
        return e.getValue();
      }
    }
    return null;
  }

  public byte[] getBody() {
    return body;
  }

  public boolean isOK() {
    return status >= 200 && status < 300;
  }
}
