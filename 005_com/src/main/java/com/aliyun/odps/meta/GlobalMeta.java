package com.aliyun.odps.meta;

import com.aliyun.odps.compiler.meta.Partition;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Meta shared by all queries of the service: the tables and partitions that are read often enough
 * to be kept in the cache, named "cluster.project.table" or "cluster.project.table/partspec".
 */
public class GlobalMeta {
  private static final GlobalMeta INSTANCE = new GlobalMeta();

  /**
   * A concurrent set, so lookups from several query threads need no lock.
   */
  private final Set<String> hotData = ConcurrentHashMap.newKeySet();

  public static GlobalMeta getInstance() {
    return INSTANCE;
  }

  /**
   * Whether the table, or its partition when one is given, is among the hot data.
   */
  public boolean needCache(String cluster, String project, String table, Partition partition) {
    // The key is "cluster.project.table", plus "/" and the spec for a partition, e.g.
    // "c.p.t/ds=1". A table entry doesn't match its partitions.
    String name = cluster + "." + project + "." + table;
    if (partition != null) {
      name = name + "/" + partition.getPartSpecStr();
    }
    return hotData.contains(name);
  }
}
