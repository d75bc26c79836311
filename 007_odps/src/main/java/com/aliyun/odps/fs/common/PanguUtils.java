/*
 * Static helpers that turn file paths into pangu URIs and read job settings from a Configuration.
 * getRealUri combines getFsPrefix, which picks the cluster prefix, with getSubPath, which strips
 * scheme and authority. getJobTempPath then decides whether only the prefix's scheme and host are
 * kept. When the configuration has no job id, the one stored under a lock through SetJobId is used
 * instead.
 */
package com.aliyun.odps.fs.common;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.fs.Path;

import java.io.IOException;
import java.net.URI;
import java.util.StringTokenizer;

public class PanguUtils {

  private static String JOBID;
  private static Object mutex = new Object();
  private static final String DEFAULT_FS_PREFIX = "pangu://localcluster";

  public static void SetJobId(String jobId) {
    synchronized (mutex) {
      JOBID = jobId;
    }
  }

  public static String GetJobId() {
    synchronized (mutex) {
      return JOBID;
    }
  }

  /**
   * With the record defaults (base 1000000, factor 10), a counter goes 1 → 10 → … → 1000000 →
   * 2000000, switching from multiplying to adding at the base. A counter of 0 stays 0.
   */
  public static long getNextCntr(Configuration conf, long cntr, boolean isMem) {

    long statBase =
        isMem ? conf.getLong(ODPS_CONF.INSTANCE_MEMORY_STAT_BASE, 10000L) : conf.getLong(
            ODPS_CONF.INSTANCE_RECORD_STAT_BASE, 1000000L);

    if (cntr >= statBase) { // counter has exceeded the base value, just add the base value
      return cntr + statBase;
    }
    long statIncrFactor =
        isMem ? conf.getLong(ODPS_CONF.INSTANCE_MEMORY_STAT_INCREASE_FACTOR, 10L) : conf.getLong(
            ODPS_CONF.INSTANCE_RECORD_STAT_INCREASE_FACTOR, 10L);
    return statIncrFactor * cntr;
  }

  /**
   * get working dir of the configuration.
   */
  public static String getWorkingDir(Configuration conf) {
    return conf.get(ODPS_CONF.WORKING_DIR, "/tmp/" + conf.get(ODPS_CONF.FUXI_USER_NAME, "Odps"));
  }

  /**
   * get jobTempPath of the job
   */
  public static String getJobTempPath(Configuration conf) {

    // The job id only gates the result. With no id from conf or SetJobId this returns null;
    // otherwise it returns the PANGU_JOB_TEMP_DIR value, which may still be null.
    String jobId = conf.get(ODPS_CONF.JOB_ID);
    if (jobId == null) {
      jobId = JOBID;
    }
    if (jobId == null) {
      return null;
    }
    return conf.get(ODPS_CONF.PANGU_JOB_TEMP_DIR);
  }

  public static String getSubPath(String path) {
    int idx;
    if (path.startsWith("file:") || path.startsWith("pfile:")) {
      idx = path.indexOf('/');

      while (idx + 1 < path.length() && path.charAt(idx + 1) == '/') {
        idx++;
      }
      return path.substring(idx);
    } else if (path.startsWith(FSConstants.PANGU_SCHEME + "://")
        || path.startsWith("hdfs://")) {
      int pos = path.startsWith(FSConstants.PANGU_SCHEME + "://") ? (FSConstants.PANGU_SCHEME
          + "://")
          .length() : ("hdfs://").length();
      path = path.substring(pos);
      idx = path.indexOf('/');
      return path.substring(idx);
    } else {
      if (path.startsWith("/")) {
        return path;
      }
      throw new IllegalArgumentException("Illegal Path: " + path);
    }
  }

  public static String getFsPrefix(Configuration conf, String path) {
    String fsPrefix = conf.get(ODPS_CONF.FS_PANGU_PREFIX);
    if (!isEmptyStr(fsPrefix)) {
      return fsPrefix;
    }

    // check path
    if (path.startsWith(FSConstants.PANGU_SCHEME + "://")) {
      int pos = path.indexOf('/', (FSConstants.PANGU_SCHEME + "://").length());
      if (pos == -1) {
        return path;
      } else {
        return path.substring(0, pos);
      }
    }

    return DEFAULT_FS_PREFIX;
  }

  public static String getRealUri(Configuration conf, String path) throws IOException {
    String fsPrefix = getFsPrefix(conf, path);
    if (!fsPrefix.startsWith(FSConstants.PANGU_SCHEME + "://")) {
      return path;
    }

    fsPrefix = fsPrefix.replaceAll("/+$", "");

    String subPath = getSubPath(path);
    String tempDir = getJobTempPath(conf);

    if (tempDir != null && subPath.contains(tempDir)) {
      URI uri = URI.create(fsPrefix);
      return uri.getScheme() + "://" + uri.getHost() + subPath;
    } else {
      return fsPrefix + subPath;
    }
  }

  public static boolean isValidName(String src) {
    if (!src.startsWith("/")) {
      return false;
    }

    // StringTokenizer skips empty tokens, so "/a//b" passes while "/a/../b", "/./a" and "/a:b"
    // fail.
    for (StringTokenizer tokens = new StringTokenizer(src, "/"); tokens
        .hasMoreTokens(); ) {
      String element = tokens.nextToken();
      if (element.equals("..")) {
        return false;
      }
      if (element.equals(".")) {
        return false;
      }
      if (element.indexOf(":") >= 0) {
        return false;
      }
      if (element.indexOf("/") >= 0) {
        return false;
      }
    }

    return true;
  }

  public static String getRealUri(Configuration conf, Path path)
      throws IOException {
    return getRealUri(conf, path.toString());
  }

  private static boolean isEmptyStr(String str) {
    return str == null || str.length() == 0;
  }
}
