package com.aliyun.openservices.odps.common.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class IOUtils {

  /**
   * Reads the stream to its end and decodes it with the given charset. The stream is not closed.
   */
  public static String readStreamAsString(InputStream in, String charset) throws IOException {
    // A null stream reads as the empty string.
    if (in == null) {
      return "";
    }
    // The whole stream is held in memory.
    return new String(in.readAllBytes(), charset);
  }
}
