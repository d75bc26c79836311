/*
 * Wraps a Partition from the underlying metadata and forwards most getters to it. The
 * StorageDescriptor is built lazily, using the column list from the owning table's schema. getSize
 * reads the byte count from the partition's MetaData, and getSize and checkDataVersion rethrow
 * MetaException as RuntimeException.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.StatisticCounterValue;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.meta.exception.MetaException;

import java.util.Date;
import java.util.Map;

public class MetaManagerPartition implements Partition {

  final MetaManagerOdps odps;
  final com.aliyun.odps.compiler.meta.Partition imp;
  /**
   * Cached on the first getStorageDescriptor call that finds a descriptor; it stays null while the
   * wrapped partition has none.
   */
  private StorageDescriptor sd;
  private final MetaManagerTable table;
  private boolean hasCountStats;

  MetaManagerPartition(MetaManagerOdps odps, MetaManagerTable table,
                       com.aliyun.odps.compiler.meta.Partition imp) {
    this.odps = odps;
    this.imp = imp;
    this.table = table;
  }

  @Override
  public long getSize() {
    try {
      // Size here is the byte number recorded in the metadata, while countSize forwards to the
      // partition's own count.
      return imp.getMetaData().getByteNumber();
    } catch (MetaException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public long countSize() {

    return imp.countSize();
  }

  @Override
  public PartitionSpec getPartitionSpec() {
    return this.imp.getPartitionSpec();
  }

  /**
   * Copies each key of a meta-model spec into a PartitionSpec and turns values into strings with
   * toString, so a value of 3 becomes "3". Null values stay null.
   */
  private PartitionSpec fromMetaManagerSpec(com.aliyun.odps.meta.model.PartitionSpec spec) {
    PartitionSpec ps = new PartitionSpec();
    for (String s : spec.keys()) {
      Object value = spec.get(s);
      ps.set(s, value == null ? null : value.toString());
    }
    return ps;
  }

  @Override
  public StorageDescriptor getStorageDescriptor() {
    // When the wrapped descriptor is null nothing is cached, so later calls ask the wrapped
    // partition again.
    if (sd == null && imp.getStorageDescriptor() != null) {
      // Columns come from the table schema, not from the descriptor. A null schema passes null
      // columns through.
      sd = new MetaManagerStorageDescriptor(imp.getStorageDescriptor(),
          this.table.getSchema() == null ? null : this.table.getSchema().getColumns());
    }
    return sd;
  }

  @Override
  public Map<String, String> getParameters() {
    return imp.getParameters();
  }

  @Override
  public String getLocation4Read() {
    return imp.getLocation4Read();
  }

  @Override
  public void checkDataVersion() {
    try {
      imp.checkDataVersion();
    } catch (MetaException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getPartSpecStr() {
    return imp.getPartSpecStr();
  }

  @Override
  public Date getLastModifiedTime() {
    return imp.getLastModifiedTime();
  }

  @Override
  public Date getCreationTime() {
    return imp.getCreationTime();
  }

  @Override
  public MetaData getMetaData() {
    return imp.getMetaData();
  }

  @Override
  public Iterable<StatisticCounterValue> getStatisticCounterValues() {
    return this.imp.getStatisticCounterValues();
  }

  @Override
  public Cluster getCluster() {
    return this.imp.getCluster();
  }

  @Override
  public void reset() {
    this.imp.reset();
  }

  /**
   * Returns false in every case.
   */
  public boolean isLoaded() {
    return false;
  }
}
