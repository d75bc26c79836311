package com.aliyun.odps.meta.util;

import com.aliyun.odps.meta.client.jni.MetaClientJni;
import com.aliyun.odps.meta.model.CacheDistributionInfo;
import com.google.gson.Gson;

import java.util.List;

/**
 * Caches of query results, kept by the native metadata client.
 */
public class CacheUtils {
  private static MetaClientJni client;

  /**
   * One native client per process, created on first use. The lock keeps two threads from creating
   * it twice, and the first call loads the native library.
   */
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

  public static void pinCache(String cacheName, String cacheStr, boolean pinned, boolean overwrite) {
    getClient().pinCache(cacheName, cacheStr, pinned, overwrite);
  }

  /**
   * Where the pages of the given cache files live, from the native client's JSON answer.
   */
  public static CacheDistributionInfo getCacheDistributionInfo(List<String> cacheFiles) {
    // A null list throws NullPointerException. A null JSON answer gives a null result.
    String json = getClient().getCacheDistributionInfo(cacheFiles.toArray(new String[0]));
    return new Gson().fromJson(json, CacheDistributionInfo.class);
  }
}
