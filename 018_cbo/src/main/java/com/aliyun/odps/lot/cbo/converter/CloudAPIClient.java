package com.aliyun.odps.lot.cbo.converter;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Base of the clients of the cloud account services: the endpoint, the access key the requests are
 * signed with, and the HMAC-SHA1 signature over the method, the path and the sorted parameters.
 */
public abstract class CloudAPIClient {

  /** Parameters every request of a client class starts from. */
  protected static final Map<String, String> baseParams = new TreeMap<>();

  private final URI endpoint;
  private final String accessKeyId;
  private final String accessKeySecret;

  protected CloudAPIClient(String endpoint, String accessKeyId, String accessKeySecret) {
    // Text without a scheme is taken as plain http; otherwise URI.create would read "host:80" as
    // scheme "host".
    this.endpoint = URI.create(endpoint.contains("://") ? endpoint : "http://" + endpoint);
    this.accessKeyId = accessKeyId;
    this.accessKeySecret = accessKeySecret;
  }

  protected CloseableHttpClient createHttpClient() {
    return HttpClients.createDefault();
  }

  protected String getScheme() {
    return endpoint.getScheme();
  }

  /** The endpoint's host, with its port when it has one. */
  protected String getHost() {
    // getPort is -1 when the endpoint names no port, and then only the host is returned.
    return endpoint.getPort() < 0 ? endpoint.getHost() : endpoint.getHost() + ":" + endpoint.getPort();
  }

  protected String getAccessKeyId() {
    return accessKeyId;
  }

  protected String genNonce() {
    return UUID.randomUUID().toString();
  }

  /** The current UTC time in ISO 8601, e.g. 2020-01-02T03:04:05Z. */
  protected String genTimeStamp() {
    // SimpleDateFormat is not thread-safe, so each call builds its own.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  /**
   * Base64 of HMAC-SHA1, keyed by the secret and "&amp;", over
   * METHOD&amp;encode(path)&amp;encode(k1=v1&amp;k2=v2...) with every key and value encoded.
   */
  protected String computeSignature(String method, String path, SortedMap<String, String> params) {
    StringBuilder query = new StringBuilder();
    // The map is sorted, so parameters are signed in key order, which the server must reproduce.
    for (Map.Entry<String, String> e : params.entrySet()) {
      if (query.length() > 0) {
        query.append('&');
      }
      query.append(percentEncode(e.getKey())).append('=').append(percentEncode(e.getValue()));
    }
    // The joined query is encoded once more as a whole, so its '=' and '&' become %3D and %26.
    String toSign = method + "&" + percentEncode(path) + "&" + percentEncode(query.toString());
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec((accessKeySecret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      return Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      // Every Java platform must provide HmacSHA1, so this is not reached in normal use.
      throw new RuntimeException(e);
    }
  }

  /** URL encoding with spaces as %20, '*' as %2A and '~' kept. */
  protected static String percentEncode(String value) {
    try {
      // A null value encodes as empty text; the replaces turn URLEncoder's form encoding into RFC
      // 3986 percent-encoding.
      return value == null ? "" : URLEncoder.encode(value, "UTF-8")
          .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
}
