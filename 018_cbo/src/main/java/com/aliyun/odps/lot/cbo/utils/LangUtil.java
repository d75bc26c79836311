/*
 * Java collection helpers; the one shown checks whether one collection contains another, counting
 * duplicates.
 */
package com.aliyun.odps.lot.cbo.utils;

import java.util.Arrays;
import java.util.Collection;

/**
 * utils of java lang
 */
public class LangUtil {

  /**
   * Each containee element must claim a distinct, not yet claimed container slot found by equals.
   * For example, container [a, b] and containee [a, a] gives false, because the second a finds
   * slot 0 already taken.
   */
  public static <T extends Comparable> boolean containsAll(Collection<T> container,
                                                           Collection<T> containee) {
    if (container.size() < containee.size()) {
      return false;
    }
    Boolean[] contained = new Boolean[container.size()];
    Arrays.fill(contained, false);

    for (T c : containee) {
      int i = 0;
      boolean contain = false;
      for (T e : container) {
        if (!contained[i] && c.equals(e)) {
          contained[i] = true;
          contain = true;
          break;
        }
        i++;
      }
      if (!contain) {
        return false;
      }
    }
    return true;
  }
}
