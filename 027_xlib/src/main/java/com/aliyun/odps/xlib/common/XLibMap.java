/*
 * A TreeMap, so keys stay sorted, with a __repr__ returning the toString text, e.g. "{a=1, b=2}".
 */
package com.aliyun.odps.xlib.common;

import java.util.Map;
import java.util.TreeMap;

public class XLibMap<K, V> extends TreeMap<K, V> {

  public XLibMap() {
    super();
  }

  public XLibMap(Map<? extends K, ? extends V> m) {
    super(m);
  }

  public String __repr__() {
    return super.toString();
  }
}
