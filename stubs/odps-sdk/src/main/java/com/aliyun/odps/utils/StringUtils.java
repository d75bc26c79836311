/* Stand-in for the service SDK's string helpers. */
package com.aliyun.odps.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtils {

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isEmpty(String s) {
    return isNullOrEmpty(s);
  }

  public static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }

  public static boolean isNotBlank(String s) {
    return !isBlank(s);
  }

  public static String join(Object[] parts, String separator) {
    return join(Arrays.asList(parts), separator);
  }

  public static String join(Object[] parts, char separator) {
    return join(parts, String.valueOf(separator));
  }

  public static String join(Iterable<?> parts, String separator) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (Object p : parts) {
      if (!first) {
        sb.append(separator);
      }
      first = false;
      sb.append(p == null ? "" : p);
    }
    return sb.toString();
  }

  /** Splits on the separator, dropping empty pieces; null gives null. */
  public static String[] split(String s, char separator) {
    if (s == null) {
      return null;
    }
    List<String> out = new ArrayList<>();
    int start = 0;
    for (int i = 0; i <= s.length(); i++) {
      if (i == s.length() || s.charAt(i) == separator) {
        if (i > start) {
          out.add(s.substring(start, i));
        }
        start = i + 1;
      }
    }
    return out.toArray(new String[0]);
  }

  public static String stringifyException(Throwable e) {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }
}
