/* Stand-in for the service SDK's local-run file helpers: the data files of a warehouse table. */
package com.aliyun.odps.local.common.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class LocalRunUtils {

  private LocalRunUtils() {
  }

  /** The data files directly in dir (names starting with "__" or "." are not data). */
  public static List<File> listDataFiles(File dir) {
    File[] files = dir.listFiles(f -> f.isFile() && !f.getName().startsWith("__") && !f.getName().startsWith("."));
    List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    list.sort(null);
    return list;
  }

  /** The data files in dir and in all its partition folders. */
  public static void listAllDataFiles(File dir, List<File> out) {
    out.addAll(listDataFiles(dir));
    File[] subs = dir.listFiles(f -> f.isDirectory() && f.getName().contains("="));
    if (subs != null) {
      Arrays.sort(subs);
      for (File sub : subs) {
        listAllDataFiles(sub, out);
      }
    }
  }
}
