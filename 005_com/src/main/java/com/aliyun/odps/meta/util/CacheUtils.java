package com.aliyun.odps.meta.util;

import com.aliyun.odps.meta.client.jni.MetaClientJni;

/**
 * Caches of query results, kept by the native metadata client.
 */
public class CacheUtils {
  private static MetaClientJni client;

  private static synchronized MetaClientJni getClient() {
    if (client == null) {
      client = new MetaClientJni();
    }
    return client;
  }

  public static String getCacheStr(String cacheName) {
    return getClient().getCacheStr(cacheName);
  }

  public static void removeCache(String cacheName) {
    getClient().removeCache(cacheName);
  }
}
