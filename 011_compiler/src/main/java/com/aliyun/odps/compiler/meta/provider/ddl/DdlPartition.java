package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.meta.util.PartitionUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A partition declared by a DDL script: its spec and storage descriptor, with no data.
 */
public class DdlPartition implements Partition {

  private final PartitionSpec partitionSpec;
  private final StorageDescriptor storageDescriptor;
  /**
   * Starts empty. setParameter replaces the map itself rather than its contents, so the caller's
   * map is the one read afterwards.
   */
  private Map<String, String> parameters = new HashMap<String, String>();
  private long size;
  private DdlTable table;

  public DdlPartition(PartitionSpec partitionSpec, StorageDescriptor storageDescriptor) {
    this.partitionSpec = partitionSpec;
    this.storageDescriptor = storageDescriptor;
  }

  /**
   * A partition of the table, stored as the table is.
   */
  public DdlPartition(DdlTable table, PartitionSpec partitionSpec) {
    // Shares the table's storage descriptor object, so this partition's location is the table's.
    this(partitionSpec, table.getStorageDescriptor());
    this.table = table;
  }

  /**
   * The cluster of its table, which it is stored as; none for a partition made without one.
   */
  @Override
  public Cluster getCluster() {
    // A partition built from a spec and a descriptor alone has no table, and reports
    // Cluster.DUMMY.
    return table == null ? Cluster.DUMMY : table.getCluster();
  }

  @Override
  public long getSize() {
    // Zero until setSize is called; nothing here measures data.
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  @Override
  public long countSize() {
    return size;
  }

  @Override
  public PartitionSpec getPartitionSpec() {
    return partitionSpec;
  }

  @Override
  public StorageDescriptor getStorageDescriptor() {
    return storageDescriptor;
  }

  @Override
  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameter(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  @Override
  public String getPartSpecStr() {
    return PartitionUtils.getPartSpecStr(partitionSpec);
  }

  /**
   * The parameter last_modified_time (epoch seconds), else now, as for a DDL table.
   */
  @Override
  public Date getLastModifiedTime() {
    String lastModifiedTime = parameters.get("last_modified_time");
    // Epoch seconds times 1000, so "60" gives 60000 ms. A value that is not a number throws
    // NumberFormatException. Without the parameter, each call gives the current time.
    return lastModifiedTime == null ? new Date() : new Date(Long.parseLong(lastModifiedTime) * 1000);
  }

  @Override
  public MetaData getMetaData() {
    // A new wrapper over the same map on each call.
    return new DdlMetaData(parameters);
  }

  @Override
  public String getLocation4Read() {
    return storageDescriptor.getLocation();
  }

  @Override
  public void checkDataVersion() {
  }
}
