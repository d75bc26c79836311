package com.aliyun.odps.compiler.meta;

import com.aliyun.odps.PartitionSpec;

import java.util.Date;
import java.util.Map;

/**
 * Most defaults throw UnsupportedOperationException, so callers may only use the optional methods
 * when the implementation overrides them.
 */
public interface Partition extends LifeCycleAttributes {
  long getSize();

  long countSize();

  PartitionSpec getPartitionSpec();

  StorageDescriptor getStorageDescriptor();

  Map<String, String> getParameters();

  /**
   * Get partition spec string in unescaped format
   */
  default String getPartSpecStr() {
    throw new UnsupportedOperationException();
  }

  @Override
  default Date getLastModifiedTime() {
    throw new UnsupportedOperationException();
  }

  @Override
  default Date getCreationTime() {
    throw new UnsupportedOperationException();
  }

  default MetaData getMetaData() {
    throw new UnsupportedOperationException();
  }

  /**
   * 除了distinct value外的statistic counters
   * Return: Iterable for {StatisticCounters, value}
   */
  default Iterable<StatisticCounterValue> getStatisticCounterValues() {
    return null;
  }

  default Cluster getCluster() {
    throw new UnsupportedOperationException();
  }

  String getLocation4Read();

  /** checking if there is data version exception before read a partition */
  void checkDataVersion();

  default void reset() {
    throw new UnsupportedOperationException();
  }

  default boolean isLoaded() { throw new UnsupportedOperationException();}
}
