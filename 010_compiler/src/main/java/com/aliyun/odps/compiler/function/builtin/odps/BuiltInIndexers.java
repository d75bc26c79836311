package com.aliyun.odps.compiler.function.builtin.odps;

import java.util.List;
import java.util.Map;

/**
 * The [] operator: an array element by its 0-based position, or a map value by its key. A null
 * operand, a position out of range or a missing key gives null.
 */
public class BuiltInIndexers {
  public static <T> T INDEX(List<T> a, Long i) {
    // A negative or too-large position gives null instead of an exception. Since i < size,
    // intValue never truncates.
    if (a == null || i == null || i < 0 || i >= a.size()) {
      return null;
    }
    return a.get(i.intValue());
  }

  public static <K, V> V INDEX(Map<K, V> m, K key) {
    if (m == null || key == null) {
      return null;
    }
    return m.get(key);
  }
}
