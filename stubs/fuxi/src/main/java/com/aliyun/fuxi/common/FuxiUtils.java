// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
package com.aliyun.fuxi.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class FuxiUtils {

  /** The configuration as "key=value" lines, the form a vertex or edge carries it in. */
  public static byte[] createUserPayloadFromConf(Configuration conf) throws IOException {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : conf.getValues().entrySet()) {
      sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
    }
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }

  public static String createBase64StringFromConf(Configuration conf) throws IOException {
    return Base64.getEncoder().encodeToString(createUserPayloadFromConf(conf));
  }
}
