/*
 * An ArrayList with a __repr__ that returns the usual toString text, e.g. "[1, 2]".
 */
package com.aliyun.odps.xlib.common;

import java.util.ArrayList;
import java.util.Collection;

public class XLibList<E> extends ArrayList<E> {

  public XLibList(Collection<? extends E> c) {
    super(c);
  }

  public XLibList(int initialCapacity) {
    super(10);
  }

  public XLibList() {
    super(10);
  }

  public String __repr__() {
    return super.toString();
  }
}
