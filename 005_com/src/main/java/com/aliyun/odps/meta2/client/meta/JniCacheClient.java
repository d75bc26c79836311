/*
 * Reads a cache's JSON description through CacheUtils, parses it with Gson into the model Cache,
 * and converts it into the compiler Cache with the injected MetaMarshaller; deletion also goes
 * through CacheUtils. The client holds no resource of its own.
 */
package com.aliyun.odps.meta2.client.meta;

import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.CacheUtils;
import com.google.gson.Gson;
import com.google.inject.Inject;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JniCacheClient implements CacheClient {
  private static final Logger LOG = LoggerFactory.getLogger(JniCacheClient.class);
  private MetaMarshaller metaMarshaller;

  @Inject
  public JniCacheClient(MetaMarshaller metaMarshaller) {
    this.metaMarshaller = metaMarshaller;
  }

  @Override
  public Cache getCache(String cacheName) {
    try {
      String cacheStr;
      cacheStr = CacheUtils.getCacheStr(cacheName);

      Gson gson = new Gson();
      com.aliyun.odps.meta.model.Cache cacheDescription =
          gson.fromJson(cacheStr, com.aliyun.odps.meta.model.Cache.class);

      // A description missing its job id, task name, files, row count or size counts as no usable
      // cache and gives null rather than an error; empty or blank input parses to null and ends
      // here too.
      if (cacheDescription == null || cacheDescription.getJobId() == null
          || cacheDescription.getTaskName() == null
          || cacheDescription.getFiles() == null
          || cacheDescription.getRowCount() == null
          || cacheDescription.getSize() == null) {
        return null;
      }
      return metaMarshaller.unMarshallCache(cacheDescription);
    } catch (Exception e) {
      throw new MetaException(e);
    }
  }

  @Override
  public void deleteCache(String cacheName) {
    try {
      CacheUtils.removeCache(cacheName);
    } catch (Exception ignore) {
      LOG.warn(ignore.getMessage());
    }
  }

  @Override
  public void close() throws IOException {

  }
}
