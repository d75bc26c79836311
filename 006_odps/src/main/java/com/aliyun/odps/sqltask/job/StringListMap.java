/*
 * Insertion-ordered map from strings to lists, with put(key, value) appending to that key's list.
 */
package com.aliyun.odps.sqltask.job;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressWarnings("serial")
public class StringListMap<T> extends LinkedHashMap<String, List<T>> {

  @SuppressWarnings("unchecked")
  public void put(String k, T v) {
    if (!containsKey(k))
      put(k, new ArrayList<T>());
    get(k).add(v);
  }
}
