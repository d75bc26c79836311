/* Stand-in for the service SDK's stream helpers. */
package com.aliyun.odps.commons.util;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

  public static byte[] readFully(InputStream in) throws IOException {
    try (InputStream is = in) {
      return is.readAllBytes();
    }
  }

  /** Rewinds a stream that was read, to its mark (start); it must support mark/reset. */
  public static void resetInputStream(InputStream in) throws IOException {
    if (!in.markSupported()) {
      throw new IOException("Stream can't be reset");
    }
    in.reset();
  }
}
