package com.aliyun.odps.compiler.explain;

import java.util.Locale;

/**
 * Null-safe string helpers of the explain output and its users.
 */
public class StringUtil {

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /**
   * The items' text with the delimiter between them.
   */
  public static String join(String delimiter, Iterable<?> items) {
    // No delimiter goes before the first item. No items give an empty string, and a null item
    // gives the text null.
    StringBuilder buf = new StringBuilder();
    boolean first = true;
    for (Object item : items) {
      if (!first) {
        buf.append(delimiter);
      }
      buf.append(item);
      first = false;
    }
    return buf.toString();
  }

  /**
   * A string of that many spaces.
   */
  public static String makeBlank(int length) {
    // A zero or negative length gives an empty string.
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < length; i++) {
      buf.append(' ');
    }
    return buf.toString();
  }

  /**
   * Locale.ROOT keeps the case mapping the same on every host locale; null passes through.
   */
  public static String toLowerCase(String s) {
    return s == null ? null : s.toLowerCase(Locale.ROOT);
  }

  public static String toUpperCase(String s) {
    return s == null ? null : s.toUpperCase(Locale.ROOT);
  }
}
