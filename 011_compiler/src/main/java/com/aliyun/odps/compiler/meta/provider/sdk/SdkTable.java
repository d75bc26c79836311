/*
 * Adapts an SDK table to the compiler's Table interface without caching anything. Schema columns,
 * partitions and the storage descriptor are rebuilt from imp on every call, each column and
 * partition wrapped with the same odps. Several properties (shard, parameters, user stats,
 * metadata, cluster) come back as null, and the read location and stat updates throw, so callers
 * must allow for both.
 */
package com.aliyun.odps.compiler.meta.provider.sdk;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.StatisticCounter;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;
import com.aliyun.odps.meta2.model.StorageDescriptorModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A table read through the SDK client; columns, partitions and the storage descriptor are built
 * from it on each call.
 */
public class SdkTable implements Table {
  final SdkOdps odps;
  final com.aliyun.odps.Table imp;

  SdkTable(SdkOdps odps, com.aliyun.odps.Table imp) {
    this.odps = odps;
    this.imp = imp;
  }

  @Override
  public String getName() {
    return imp.getName();
  }

  @Override
  public String getProject() {
    return imp.getProject();
  }

  @Override
  public String getOwner() {
    return imp.getOwner();
  }

  @Override
  public Date getCreationTime() {
    return imp.getCreatedTime();
  }

  @Override
  public Date getLastModifiedTime() {
    return imp.getLastMetaModifiedTime();
  }

  @Override
  public Category getCategory() {
    // A virtual view is checked first, so a table that is both a view and external reports
    // VIRTUAL_VIEW; a table that is neither reports OFFLINE.
    return imp.isVirtualView() ? Category.VIRTUAL_VIEW
        : imp.isExternalTable() ? Category.EXTERNAL : Category.OFFLINE;
  }

  @Override
  public String getComment() {
    return imp.getComment();
  }

  @Override
  public String getTableId() {
    return imp.getTableID();
  }

  @Override
  public TableSchema getSchema() {
    // Both column lists are wrapped once here and captured by the anonymous schema, so the
    // returned schema is a snapshot taken by this call.
    List<Column> columns = columns(imp.getSchema().getColumns());
    List<Column> partitionColumns = columns(imp.getSchema().getPartitionColumns());
    return new TableSchema() {
      @Override
      public List<Column> getColumns() {
        return columns;
      }

      @Override
      public List<Column> getPartitionColumns() {
        return partitionColumns;
      }
    };
  }

  private List<Column> columns(List<com.aliyun.odps.Column> imps) {
    List<Column> columns = new ArrayList<>(imps.size());
    for (com.aliyun.odps.Column c : imps) {
      columns.add(new SdkColumn(odps, c));
    }
    return columns;
  }

  StorageDescriptorModel buildStorageDescriptorModel() {
    StorageDescriptorModel sd = new StorageDescriptorModel();
    // Only the data columns and the location are set; partition columns are left out of the
    // descriptor. Each call builds the whole schema again.
    sd.setColumns(getSchema().getColumns());
    sd.setLocation(imp.getLocation());
    return sd;
  }

  @Override
  public StorageDescriptor getStorageDescriptor() {
    return buildStorageDescriptorModel();
  }

  @Override
  public long getSize() {
    return imp.getSize();
  }

  @Override
  public long countSize() {
    // Same value as getSize; no separate count is made.
    return getSize();
  }

  @Override
  public int getRetention() {
    return (int) imp.getLife();
  }

  @Override
  public Iterable<Partition> getPartitions() {
    List<Partition> partitions = new ArrayList<>();
    // Every partition is wrapped into a list on each call, so each call costs one full listing
    // from the SDK.
    for (com.aliyun.odps.Partition p : imp.getPartitions()) {
      partitions.add(new SdkPartition(odps, this, p));
    }
    return partitions;
  }

  @Override
  public Partition getPartition(PartitionSpec partitionSpec) {
    try {
      // Existence is checked first, so an absent spec gives null; a present spec needs two SDK
      // calls.
      return imp.hasPartition(partitionSpec)
          ? new SdkPartition(odps, this, imp.getPartition(partitionSpec)) : null;
    } catch (OdpsException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Null here, as are the parameters, user stats, metadata and cluster below.
   */
  @Override
  public Shard getShard() {
    return null;
  }

  @Override
  public boolean isVirtualView() {
    return imp.isVirtualView();
  }

  @Override
  public String getViewText() {
    return imp.getViewText();
  }

  @Override
  public String getViewExpandedText() {
    // Gives the same text as getViewText; no expanded form is built.
    return imp.getViewText();
  }

  @Override
  public Map<String, String> getParameters() {
    return null;
  }

  @Override
  public boolean isExternal() {
    return imp.isExternalTable();
  }

  @Override
  public boolean isExstorePhysical() {
    return false;
  }

  @Override
  public List<StatisticCounter> getUserStats() {
    return null;
  }

  @Override
  public String getLocation4Read() {
    throw new RuntimeException("Not supported");
  }

  @Override
  public MetaData getMetaData() {
    return null;
  }

  @Override
  public Cluster getCluster() {
    return null;
  }

  @Override
  public void checkDataVersion() {
  }

  @Override
  public void reset() {
  }

  @Override
  public Boolean updateUserStatValue(String statName, String value) {
    throw new UnsupportedOperationException();
  }
}
