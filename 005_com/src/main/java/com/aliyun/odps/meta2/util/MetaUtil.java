package com.aliyun.odps.meta2.util;

import com.aliyun.odps.compiler.meta.Cluster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Parameter keys of the metastore's tables and partitions, and small helpers over them.
 */
public class MetaUtil {
  /** JSON of the object's ClusterVersion, kept among its parameters. */
  public static final String CLUSTER_VERSION = "cluster_version";
  public static final String IS_LASTEST_VERSION = "is_lastest_version";
  public static final String IS_EXSTORE = "is_exstore";
  public static final String PARTITION_ID = "partition_id";
  public static final String HUB_LIFECYCLE = "hub_lifecycle";
  public static final String TABLE_INTERNAL_TYPE = "table_internal_type";
  public static final String EXSTORE_TABLE_PHYSICAL = "exstore_table_physical";
  public static final String EXTERNAL_TABLE = "EXTERNAL_TABLE";
  public static final String META_CLUSTER_TYPE = "odps.cluster.type";
  public static final String DQC_DE_STAT_DEF = "dqc_de_stat_def";

  /**
   * Hash cluster keys in column order (the order of hash keys doesn't change the bucketing); null
   * stays null.
   */
  public static List<Cluster.Key> sortedHashClusterKey(List<Cluster.Key> keys) {
    if (keys == null) {
      return null;
    }
    // The input is copied, so the caller's list is never reordered. An empty list gives an empty
    // copy.
    List<Cluster.Key> sorted = new ArrayList<>(keys);
    // List.sort is stable, so keys with the same column index keep their input order.
    sorted.sort(Comparator.comparingInt(Cluster.Key::getColumnIndex));
    return sorted;
  }
}
