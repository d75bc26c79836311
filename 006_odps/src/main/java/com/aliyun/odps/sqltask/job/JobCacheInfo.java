/*
 * Maps names to cache entries, each holding a task name and integer values per page key, kept in
 * insertion order.
 */
package com.aliyun.odps.sqltask.job;

import java.util.LinkedHashMap;
import java.util.Map;

public class JobCacheInfo extends LinkedHashMap<String, JobCacheInfo.CacheInfo> {

  public static class CacheInfo {
    String task_name;
    Map<String, Integer> pages;
  }

}
