package com.aliyun.openservices.odps.internal;

import com.aliyun.openservices.odps.common.comm.RequestMessage;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the string a request signer signs.
 */
public class SignerUtils {

  /**
   * The lines are: the method, Content-MD5, Content-Type and Date (empty when absent), one
   * "name:value" line for each header whose lower-cased name starts with headerPrefix (sorted by
   * name), then the resource path with its query parameters sorted by name ("key" or "key=value"
   * joined by "&amp;").
   */
  public static String buildCanonicalString(String method, String resourcePath,
                                            RequestMessage request, String headerPrefix) {
    StringBuilder builder = new StringBuilder();
    builder.append(method).append('\n');
    TreeMap<String, String> signedHeaders = new TreeMap<String, String>();
    String contentMd5 = "";
    String contentType = "";
    String date = "";
    for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
      // Names are compared in lower case and values are trimmed; a null value counts as empty.
      String name = header.getKey().toLowerCase();
      String value = header.getValue() == null ? "" : header.getValue().trim();
      if (name.equals("content-md5")) {
        contentMd5 = value;
      } else if (name.equals("content-type")) {
        contentType = value;
      } else if (name.equals("date")) {
        date = value;
      } else if (headerPrefix != null && name.startsWith(headerPrefix)) {
        signedHeaders.put(name, value);
      }
    }
    // These three lines are always present, empty when the header is missing, so their positions
    // stay fixed.
    builder.append(contentMd5).append('\n');
    builder.append(contentType).append('\n');
    builder.append(date).append('\n');
    for (Map.Entry<String, String> header : signedHeaders.entrySet()) {
      builder.append(header.getKey()).append(':').append(header.getValue()).append('\n');
    }
    builder.append(resourcePath);
    // e.g. {b=2, a=null} gives path?a&b=2. Values are not URL-encoded here.
    TreeMap<String, String> parameters = new TreeMap<String, String>(request.getParameters());
    char separator = '?';
    for (Map.Entry<String, String> parameter : parameters.entrySet()) {
      builder.append(separator).append(parameter.getKey());
      if (parameter.getValue() != null) {
        builder.append('=').append(parameter.getValue());
      }
      separator = '&';
    }
    return builder.toString();
  }
}
