/*
 * Declares, without implementing, reads of named resources through abstract methods that may throw
 * IOException: a file as one stream or byte array, an archive as an iterable of streams or byte
 * arrays (with or without a relative path), and a table as records plus its TableInfo.
 */
package com.aliyun.odps.cache;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.TableInfo;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * DistributedResourceCache 用来读取 MapReduce 运行时指定的 cache file/cache archive/cache table。
 */
public abstract class DistributedResourceCache {

  public abstract BufferedInputStream readCacheFileAsStream(String resourceName)
      throws IOException;

  public abstract byte[] readCacheFile(String resourceName)
      throws IOException;

  public abstract Iterable<BufferedInputStream> readCacheArchiveAsStream(
      String resourceName) throws IOException;

  /**
   * Overload of the archive stream read that also takes a relative path.
   */
  public abstract Iterable<BufferedInputStream> readCacheArchiveAsStream(
      String resourceName, String relativePath) throws IOException;

  public abstract Iterable<Record> readCacheTable(String resourceName)
      throws IOException;

  public abstract TableInfo getCacheTableInfo(String resourceName)
      throws IOException;

  public abstract Iterable<byte[]> readCacheArchive(String resourceName)
      throws IOException;

  /**
   * Byte-array counterpart of the two-argument archive stream read.
   */
  public abstract Iterable<byte[]> readCacheArchive(String resourceName,
                                                    String relativePath) throws IOException;
}
