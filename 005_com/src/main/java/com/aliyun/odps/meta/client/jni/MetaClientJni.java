package com.aliyun.odps.meta.client.jni;

/**
 * Calls into the native metadata client library (odps_meta_jni), which is loaded on first use:
 * file-system sizes and listings, cluster descriptions, caches and resource downloads.
 */
public class MetaClientJni {
  /**
   * System.loadLibrary maps this to the platform file name, e.g. libodps_meta_jni.so on Linux.
   */
  public static final String LIBRARY = "odps_meta_jni";

  static {
    // Runs once when the class initializes. If the library isn't found, this throws
    // UnsatisfiedLinkError and later uses of the class fail with NoClassDefFoundError.
    System.loadLibrary(LIBRARY);
  }

  public native String OnDownloadFileToSharedCache(long taskResourceHelperHandler, String projectName,
                                                   String resourceName, String scratchDir);

  public native long getLen(String path);

  /** Paths, lengths and directory flags of the entries under a path, as "path\tlength\tisDir". */
  public native String[] listFiles(String path);

  /** The serialized cluster description of a table or partition. */
  public native byte[] getClusterDesc(String location, String clusterMetaPath);

  public native String getCacheStr(String cacheName);

  public native void removeCache(String cacheName);

  public native void pinCache(String cacheName, String cacheStr, boolean pinned, boolean overwrite);

  /** JSON of CacheDistributionInfo: machine names by id and page locations of the files. */
  public native String getCacheDistributionInfo(String[] cacheFiles);
}
