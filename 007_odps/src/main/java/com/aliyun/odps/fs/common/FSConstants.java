package com.aliyun.odps.fs.common;

/**
 * URI scheme names recognised when parsing and building file system paths.
 */
public class FSConstants {
  public final static String PANGU_SCHEME = "pangu";
  public final static String TCP_SCHEME = "tcp";
}
