package com.aliyun.odps.lot.cbo.hasher;

/**
 * Versions of the hash function that places rows in the buckets of a hash-clustered table.
 */
public class TypeHasher {
  public static final String DEFAULT_VERSION = "default";

  public static String getDefaultVersion() {
    return DEFAULT_VERSION;
  }
}
