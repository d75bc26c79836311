/*
 * Fetches a cache entry by id from CacheClient and times the call under the JNI get-cache metric.
 * The parent argument is unused, and exceptions propagate unwrapped.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.CacheClient;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaCacheLoader implements Loader<Cache, Odps> {
  private CacheClient cacheClient;

  private static final Log LOG = LogFactory.getLog(MetaCacheLoader.class);

  @Inject
  public MetaCacheLoader(CacheClient cacheClient) {
    this.cacheClient = cacheClient;
  }

  @Override
  public Cache load(Odps parent, String id) throws MetaException {
    // The profiling scope closes after getCache returns, so the timing covers only that call.
    try (MetaProfiling ignore = MetaProfiling.jni(MetaMetrics.JNI_GET_CACHE, LOG)) {
      return cacheClient.getCache(id);
    }
  }
}
