/*
 * Deletes a cache entry by id through CacheClient inside a JNI profiling scope. The parent
 * argument is ignored, and any failure surfaces as a MetaException.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.CacheClient;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaCacheDeleter implements Deleter<Odps> {
  private CacheClient cacheClient;

  private static final Log LOG = LogFactory.getLog(MetaCacheDeleter.class);

  @Inject
  public MetaCacheDeleter(CacheClient cacheClient) {
    this.cacheClient = cacheClient;
  }

  @Override
  public Boolean delete(Odps parent, String newId) throws MetaException {
    try (MetaProfiling ignore = MetaProfiling.jni(MetaMetrics.JNI_DELETE_CACHE, LOG)) {
      cacheClient.deleteCache(newId);
    } catch (Exception e) {
      // A MetaException is rethrown unchanged so it is not wrapped twice; every other exception is
      // wrapped, so callers only handle MetaException.
      if (e instanceof MetaException) {
        throw e;
      } else {
        throw new MetaException(e);
      }
    }

    // Returns true whenever deleteCache returns without throwing.
    return true;
  }
}
