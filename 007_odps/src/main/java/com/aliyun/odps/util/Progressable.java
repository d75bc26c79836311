/*
 * Single-method callback that a caller invokes to signal progress; it takes no arguments and
 * returns nothing.
 */
package com.aliyun.odps.util;

public interface Progressable {
  void progress();
}
