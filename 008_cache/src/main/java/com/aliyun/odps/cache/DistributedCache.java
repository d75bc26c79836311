/*
 * Gives static read access to job resources: files, archives, tables and table info. Every method
 * passes its arguments unchanged to the matching method of one DistributedResourceCache held in a
 * static field, and returns its result or lets its IOException through. Callers never create an
 * instance, and there is no set-up call to make first.
 */
package com.aliyun.odps.cache;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.TableInfo;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Static access for user code (UDFs, partitioners) to the resources of the running job, read
 * through the {@link DistributedResourceCache} of the runtime: by default the local one
 * ({@link LocalResourceCache}) over the warehouse's resources.
 */
public class DistributedCache {

  /**
   * All callers share this field, and nothing in this class reassigns it, so every read goes to
   * the local warehouse cache.
   */
  private static DistributedResourceCache cache = new LocalResourceCache();

  public static BufferedInputStream readCacheFileAsStream(String resourceName) throws IOException {
    return cache.readCacheFileAsStream(resourceName);
  }

  public static byte[] readCacheFile(String resourceName) throws IOException {
    return cache.readCacheFile(resourceName);
  }

  public static Iterable<BufferedInputStream> readCacheArchiveAsStream(String resourceName)
      throws IOException {
    return cache.readCacheArchiveAsStream(resourceName);
  }

  /**
   * relativePath limits the archive to entries under that directory; in the test, "subdir" yields
   * subdir/a.txt and subdir/b.txt but not subdir.txt.
   */
  public static Iterable<BufferedInputStream> readCacheArchiveAsStream(String resourceName,
                                                                       String relativePath)
      throws IOException {
    return cache.readCacheArchiveAsStream(resourceName, relativePath);
  }

  /**
   * The local cache returns a list it has already filled, so all rows are read before this
   * returns.
   */
  public static Iterable<Record> readCacheTable(String resourceName) throws IOException {
    return cache.readCacheTable(resourceName);
  }

  /**
   * Parses only the text of the resource file and does not read the table.
   */
  public static TableInfo getCacheTableInfo(String resourceName) throws IOException {
    return cache.getCacheTableInfo(resourceName);
  }

  public static Iterable<byte[]> readCacheArchive(String resourceName) throws IOException {
    return cache.readCacheArchive(resourceName);
  }

  public static Iterable<byte[]> readCacheArchive(String resourceName, String relativePath)
      throws IOException {
    return cache.readCacheArchive(resourceName, relativePath);
  }
}
