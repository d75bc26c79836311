/*
 * Small helpers that join strings with a delimiter and drop tables that exist.
 */
package com.aliyun.odps.xlib.common;

import com.aliyun.odps.xlib.common.table.OdpsTable;

public class XLibUtil {
  /**
   * join(",", "a", "b") gives "a,b"; null or no strings give "", and a single string is returned
   * unchanged.
   */
  public static String join(String delim, String... strList) {
    if (strList == null || strList.length == 0) {
      return "";
    }
    StringBuilder z = new StringBuilder();
    z.append(strList[0]);
    for (int i = 1; i < strList.length; ++i) {
      z.append(delim).append(strList[i]);
    }
    return z.toString();
  }

  /**
   * Missing tables are skipped, so dropping names twice does not fail.
   */
  public static void dropTables(String... nameList) throws Exception {
    for (String v : nameList) {
      if (OdpsTable.exists(v)) {
        OdpsTable.drop(v);
      }
    }
  }
}
