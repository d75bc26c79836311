/* Stand-in for the service SDK's HTTP transport, over java.net.HttpURLConnection. */
package com.aliyun.odps.commons.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.aliyun.odps.commons.util.IOUtils;

public class DefaultTransport {

  public Response request(Request req) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) req.getURI().toURL().openConnection();
    conn.setRequestMethod(req.getMethod().name());
    if (req.getRestClient() != null) {
      conn.setConnectTimeout(req.getRestClient().getConnectTimeout() * 1000);
      conn.setReadTimeout(req.getRestClient().getReadTimeout() * 1000);
    }
    for (Map.Entry<String, String> h : req.getHeaders().entrySet()) {
      if (!h.getKey().equalsIgnoreCase("Content-Length")) {
        conn.setRequestProperty(h.getKey(), h.getValue());
      }
    }
    if (req.getBody() != null) {
      conn.setDoOutput(true);
      if (req.getBodyLength() > 0) {
        conn.setFixedLengthStreamingMode(req.getBodyLength());
      }
      try (OutputStream out = conn.getOutputStream()) {
        req.getBody().transferTo(out);
      }
    }
    int status = conn.getResponseCode();
    Map<String, String> headers = new HashMap<>();
    for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
      if (h.getKey() != null && !h.getValue().isEmpty()) {
        headers.put(h.getKey(), h.getValue().get(0));
      }
    }
    InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
    byte[] body = in == null ? new byte[0] : IOUtils.readFully(in);
    conn.disconnect();
    return new Response(status, headers, body);
  }
}
