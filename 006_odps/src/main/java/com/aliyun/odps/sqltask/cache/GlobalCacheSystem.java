/*
 * Process-wide cache of up to 20000 entries. Typed puts wrap each value in a CacheItem with its
 * write time, so typed reads can apply a timeout read from a global flag on top of Guava's
 * 60-minute write expiry. Typed put and get must be used together: the typed get casts whatever it
 * finds to CacheItem, while the untyped methods store and return raw objects. getInstance creates
 * a single instance lazily.
 */
package com.aliyun.odps.sqltask.cache;

import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class GlobalCacheSystem implements Cache<String, Object>, OdpsCacheSystem {

  /**
   * Write time in milliseconds plus the cached value; it is a non-static inner class, so each item
   * also refers to the enclosing cache.
   */
  public class CacheItem {
    public long cacheGenerationTime = System.currentTimeMillis();
    public Object content;
  }

  private Cache<String, Object> cache = null;

  public GlobalCacheSystem() {
    cache = CacheBuilder.newBuilder().maximumSize(20000).expireAfterWrite(60, TimeUnit.MINUTES).build();
  }

  @Override
  public void put(String cacheKey, Object myclass, CacheType type){
    String prefix = type.toString();
    CacheItem entry = new CacheItem();
    entry.cacheGenerationTime = System.currentTimeMillis();
    entry.content = myclass;
    String key = prefix + cacheKey;
    cache.put(key, entry);
  }

  /**
   * Returns the raw stored object, which for typed entries is the CacheItem wrapper, not its
   * content.
   */
  public Object get(String cacheKey) {
    return cache.getIfPresent(cacheKey);
  }

  @Override
  public Object get(String cacheKey, CacheType type) {
    String prefix = type.toString();
    String key = prefix + cacheKey;
    Object obj = cache.getIfPresent(key);
    if (obj == null) {
      return null;
    }
    CacheItem entry = (CacheItem) obj;
    long lastUpdate = entry.cacheGenerationTime;
    // The flag is read on every typed lookup, so changing it at once affects entries already
    // stored.
    long cacheTimeout = DependencyProvider.getDependencyFactory().getGlobalFlag()
        .getLongValue("odps_project_meta_cache_timeout_ms");
    // With a timeout of 300000 and a write at 1,000,000, a read at 1,300,001 finds 1,300,000 below
    // the current time, invalidates the key and returns null.
    if (lastUpdate + cacheTimeout < System.currentTimeMillis()) {
      cache.invalidate(key);
      return null;
    } else {
      return entry.content;
    }
  }

  private static GlobalCacheSystem instance = null;
  public static GlobalCacheSystem getInstance() {
    if(instance == null) {
      synchronized(GlobalCacheSystem.class) {
        if(instance == null) {
          instance = new GlobalCacheSystem();
        }
      }
    }
    return instance;
  }

  @Override
  public Object getIfPresent(Object o) {
    return cache.getIfPresent(o);
  }

  @Override
  public Object get(String cacheKey, Callable<?> callable) throws ExecutionException {
    return cache.get(cacheKey, callable);
  }

  @Override
  public void put(String cacheKey, Object myclass) {
    cache.put(cacheKey, myclass);
  }

  @Override
  public ImmutableMap<String, Object> getAllPresent(Iterable<?> iterable) {
    return null;
  }

  @Override
  public void putAll(Map<? extends String, ?> map) {

  }

  @Override
  public void invalidate(Object o) {
    cache.invalidate(o);
  }

  @Override
  public void invalidateAll(Iterable<?> iterable) {
    cache.invalidateAll(iterable);
  }

  @Override
  public void invalidateAll() {
    cache.invalidateAll();
  }

  @Override
  public long size() {
    return 0;
  }

  @Override
  public CacheStats stats() {
    return null;
  }

  @Override
  public ConcurrentMap<String, Object> asMap() {
    return null;
  }

  @Override
  public void cleanUp() {
    cache.cleanUp();
  }
}
