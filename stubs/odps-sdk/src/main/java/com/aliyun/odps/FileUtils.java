/* Stand-in for the service SDK's file helpers. */
package com.aliyun.odps;

import java.io.File;
import java.io.IOException;

public class FileUtils {
  /** Creates the folder and its parents; fails when it can't be made. */
  public static void mkdirs(String path) {
    File f = new File(path);
    if (!f.isDirectory() && !f.mkdirs()) {
      throw new java.io.UncheckedIOException(new IOException("Can't create folder " + path));
    }
  }
}
