/*
 * Offers one API over two stores of named cache descriptions: one backed by native code and one
 * in-process map. Subclasses supply the raw get, remove and pin operations, and getCache turns the
 * raw string into a Cache object with Gson. Both instances are shared by the whole process. The
 * mock is built when the class loads; the native one is built on the first JNI_CLIENT call.
 */
package com.aliyun.odps.meta.client;

import com.aliyun.odps.meta.model.Cache;
import com.aliyun.odps.meta.util.CacheUtils;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named caches kept as JSON descriptions. JNI_CLIENT() reaches the caches of the native meta
 * client; MOCK() keeps them in this process, shared by every caller.
 */
public abstract class CacheClient {
  private static final CacheClient MOCK = new MockCacheClient();
  private static CacheClient jniClient;

  public static CacheClient MOCK() {
    return MOCK;
  }

  /**
   * Synchronized makes the null check and the assignment atomic, so callers arriving together on
   * the first call share one JniCacheClient.
   */
  public static synchronized CacheClient JNI_CLIENT() {
    if (jniClient == null) {
      jniClient = new JniCacheClient();
    }
    return jniClient;
  }

  public abstract String getCacheStr(String cacheName);

  public abstract void removeCache(String cacheName);

  public abstract void pinCache(String cacheName, String cacheStr, boolean pinned, boolean overwrite);

  /**
   * The description stored under the name, or null when there is none.
   */
  public Cache getCache(String cacheName) {
    String cacheStr = getCacheStr(cacheName);
    // An empty string counts as no cache, the same as null, so Gson is only asked to parse
    // non-empty text.
    if (cacheStr == null || cacheStr.isEmpty()) {
      return null;
    }
    return new Gson().fromJson(cacheStr, Cache.class);
  }

  private static class MockCacheClient extends CacheClient {
    private final Map<String, String> caches = new ConcurrentHashMap<>();

    @Override
    public String getCacheStr(String cacheName) {
      return caches.get(cacheName);
    }

    @Override
    public void removeCache(String cacheName) {
      caches.remove(cacheName);
    }

    @Override
    public void pinCache(String cacheName, String cacheStr, boolean pinned, boolean overwrite) {
      // With overwrite true, any existing entry is replaced. With overwrite false, the first
      // description stored under the name is kept and later ones are dropped.
      if (overwrite) {
        caches.put(cacheName, cacheStr);
      } else {
        caches.putIfAbsent(cacheName, cacheStr);
      }
    }
  }

  private static class JniCacheClient extends CacheClient {
    @Override
    public String getCacheStr(String cacheName) {
      return CacheUtils.getCacheStr(cacheName);
    }

    @Override
    public void removeCache(String cacheName) {
      CacheUtils.removeCache(cacheName);
    }

    @Override
    public void pinCache(String cacheName, String cacheStr, boolean pinned, boolean overwrite) {
      CacheUtils.pinCache(cacheName, cacheStr, pinned, overwrite);
    }
  }
}
