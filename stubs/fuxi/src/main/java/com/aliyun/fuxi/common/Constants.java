// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
package com.aliyun.fuxi.common;

public class Constants {
  public static final String KEY_VALUE_SEPARATOR = ":";
  public static final String KEY_VALUE_PAIR_SEPARATOR = ",";
}
