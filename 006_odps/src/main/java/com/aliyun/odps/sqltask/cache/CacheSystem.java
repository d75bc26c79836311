/*
 * Base for in-memory caches built on a Guava cache that holds at most 1000 entries and expires
 * them after a write. It exposes both the Guava Cache interface and OdpsCacheSystem. Typed put and
 * get prefix the key with the CacheType name, while the untyped methods use the key exactly as
 * given. Subclasses only pick the expiry and how instances are shared.
 */
package com.aliyun.odps.sqltask.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public abstract class CacheSystem implements Cache<String, Object>, OdpsCacheSystem {
  private Cache<String, Object> cache = null;

  public CacheSystem() {
    // With no argument, entries live 60 minutes after being written.
    cache = CacheBuilder.newBuilder().maximumSize(1000).expireAfterWrite(60, TimeUnit.MINUTES).build();
  }

  /**
   * The argument is a count of seconds.
   */
  public CacheSystem(int expireAfgerWriteInSecond) {
    cache = CacheBuilder.newBuilder().maximumSize(1000).expireAfterWrite(expireAfgerWriteInSecond, TimeUnit.SECONDS).build();
  }

  @Override
  public Object getIfPresent(Object cacheKey) {
    return cache.getIfPresent(cacheKey);
  }

  public Object get(String cacheKey) {
    return cache.getIfPresent(cacheKey);
  }


  @Override
  public Object get(String cacheKey, Callable<?> callable) throws ExecutionException {
    return cache.get(cacheKey, callable);
  }

  @Override
  public ImmutableMap<String, Object> getAllPresent(Iterable<?> iterable) {
    return null;
  }

  @Override
  public void put(String cacheKey, Object value) {
    cache.put(cacheKey, value);
  }

  @Override
  public void put(String cacheKey, Object value, CacheType type){
    // Plain concatenation: PACKAGE with key "foo" is stored as "PACKAGEfoo", the same slot an
    // untyped put of "PACKAGEfoo" would use.
    String prefix = type.toString();
    cache.put(prefix + cacheKey, value);
  }

  @Override
  public Object get(String cacheKey, CacheType type) {
    String prefix = type.toString();
    return get(prefix + cacheKey);
  }


  @Override
  public void putAll(Map<? extends String, ?> map) {

  }

  @Override
  public void invalidate(Object cacheKey) {
    cache.invalidate(cacheKey);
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
