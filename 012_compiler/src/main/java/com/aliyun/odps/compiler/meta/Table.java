package com.aliyun.odps.compiler.meta;

import com.aliyun.odps.PartitionSpec;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Compiler-side view of a table; category, schema, storage and partition lookup.
 */
public interface Table extends OdpsEntity, TableConstants {

  public static enum Category {
    /**
     * table entry in ips
     */
    OFFLINE,

    /**
     * view store only query plan, select items and metadata in ips, we don't store the file location of view
     */
    VIRTUAL_VIEW,

    /**
     * lookup table without partitions, token ignored, but you can call dump with token="all" for token equals static
     */
    DIMENSION,

    /**
     * not stored in ips, stored in job progress TM, only exists in query plan temply
     */
    TEMP,

    /**
     * not stored in ips, only output from job progress TM, lifecycle is controlled by TM
     */
    RESULT,

    /**
     * stored in ips, token is fmt:daytime:hourmin
     * here fmt = PartitionSpecUtil.getPartitioningValue(Table)
     * this kind of table is used to query specified time period of data
     *
     * the day/hour/min partitions will be scan until to (current time - token)
     */
    STREAM,

    /**
     * pseudo table, means point to an hub entry
     */
    HUB,

    /**
     * internal table, which contains partitions sorted by the sorted key(s)
     */
    SHARD,

    /**
     * databus read at backtrack
     */
    EXSTORE,

    /**
     * not stored in ips, but in external entities
     */
    EXTERNAL;
  }

  Category getCategory();

  /**
   * Table comment
   */
  String getComment();


  String getTableId();

  TableSchema getSchema();

  StorageDescriptor getStorageDescriptor();

  long getSize();

  long countSize();

  int getRetention();

  Iterable<Partition> getPartitions();

  /**
   * Keeps partitions whose value equals the prefix spec for every key in that spec, so an empty
   * spec matches all partitions. A key missing from a partition reads as null and fails unless the
   * prefix value is also null. getPartitions() must not return null here, unlike the by-range and
   * by-name methods, which check for it.
   */
  default Iterable<Partition> getPartitions(PartitionSpec prePartitionSpec) {
    return new PartitionIterable(
        getPartitions(), a -> {
      PartitionSpec partitionSpec = a.getPartitionSpec();
      for (String s: prePartitionSpec.keys()) {
        if (!Objects.equals(partitionSpec.get(s), prePartitionSpec.get(s))) {
          return false;
        }
      }
      return true;
    });
  }

  Partition getPartition(PartitionSpec partitionSpec);

  Shard getShard();

  boolean isVirtualView();

  String getViewText();

  String getViewExpandedText();

  /**
   * Get table property
   *
   * @return table property
   */
  Map<String, String> getParameters();

  boolean isExternal();

  boolean isExstorePhysical();

  List<StatisticCounter> getUserStats();

  /**
   * Compares partition spec strings lexicographically with both ends inclusive, not numerically:
   * "p=10" sorts before "p=9".
   */
  default Iterable<Partition> getPartitionsByRange(String min, String max) {
    Iterable<Partition> partitions = getPartitions();
    if (partitions == null) {
      return Collections.emptyList();
    } else {
      // Calls getPartitions() a second time instead of reusing the checked result, so both calls
      // must return the same partitions.
      return new PartitionIterable(
          getPartitions(),
          a -> a.getPartSpecStr().compareTo(min) >= 0 && a.getPartSpecStr().compareTo(max) <= 0);
    }
  }

  /**
   * @return the read location if exists
   *  e.g. compact table last compaction result file location
   */
  String getLocation4Read();

  /**
   * Matches exact partition spec strings only; names are copied into a set first, so duplicates
   * have no effect. A null table partition list yields an empty result.
   */
  default Iterable<Partition> getPartitionsByNames(Iterable<String> partitionSpecList) {
    Iterable<Partition> partitions = getPartitions();
    if (partitions == null) {
      return Collections.emptyList();
    } else {
      Set<String> parts = new HashSet<>();
      partitionSpecList.forEach(parts::add);
      return new PartitionIterable(partitions,
                                   a -> parts.contains(a.getPartSpecStr()));
    }
  }

  /**
   * @return the partitions usable for reading the data
   *
   * if partition has READ_LOCATION_KEY property, get partition with READ_LOCATION_KEY, otherwise default location
   * if partition.getPartitionSpecStr() in partitions, otherwise skip
   * e.g. compact table partition with last compaction result
   * */
  default Iterable<Partition> getPartitions4ReadByNames(Iterable<String> partitions) {
    // By default this is the same as getPartitionsByNames; tables with a separate read location
    // override it.
    return getPartitionsByNames(partitions);
  }

  default boolean isPartitioned() {
    // Returns false for both a null and an empty partition column list.
    return getSchema().getPartitionColumns() != null && !getSchema().getPartitionColumns().isEmpty();
  }

  MetaData getMetaData();

  /**
   * Returns null, not an empty iterable, unless overridden; callers must check.
   */
  default Iterable<StatisticCounterValue> getStatisticCounterValues() {
    return null;
  }

  Cluster getCluster();

  void checkDataVersion();

  void reset();

  Boolean updateUserStatValue(String statName, String value);
}
