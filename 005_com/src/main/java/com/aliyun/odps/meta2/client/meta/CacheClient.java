/*
 * Declares lookup and deletion of named caches and closing of the client; only getCache declares
 * MetaException.
 */
package com.aliyun.odps.meta2.client.meta;

import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.meta.exception.MetaException;

import java.io.IOException;

public interface CacheClient {
  Cache getCache(String cacheName) throws MetaException;
  void deleteCache(String cacheName);
  void close() throws IOException;
}
