/*
 * Adapts a table from another metadata source to the compiler's Table interface, passing most
 * getters straight through to the wrapped table `imp`. Schema, partitions and shard are rewrapped
 * as MetaManager* objects that share the same `odps`, so everything reached from this table stays
 * in this provider. Checked MetaException from the wrapped calls is rethrown as RuntimeException.
 * Partition specs have their keys lowercased before lookup. The storage descriptor is built once,
 * in the constructor; the schema wrapper is rebuilt on every call.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.StatisticCounter;
import com.aliyun.odps.compiler.meta.StatisticCounterValue;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;
import com.aliyun.odps.meta.exception.MetaException;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetaManagerTable implements Table {

  private final MetaManagerOdps odps;
  private final Table imp;
  private final MetaManagerStorageDescriptor sd;
  private boolean hasCountTableStats;

  MetaManagerTable(MetaManagerOdps odps, Table imp) {
    assert odps != null;
    assert imp != null;
    this.odps = odps;
    this.imp = imp;
    // `odps` and `imp` must be assigned before this point, because getSchema reads both. Each
    // getSchema call here builds its own wrapper. The descriptor gets the wrapped column list, or
    // null when the table has no schema.
    if (imp.getStorageDescriptor() != null) {
      this.sd = new MetaManagerStorageDescriptor(imp.getStorageDescriptor(),
          getSchema() == null ? null : getSchema().getColumns());
    } else {
      this.sd = null;
    }
    this.hasCountTableStats = false;
  }

  @Override
  public String getName() {
    return imp.getName();
  }

  @Override
  public String getTableId() {
    return imp.getTableId();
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
    return imp.getCreationTime();
  }

  @Override
  public Date getLastModifiedTime() {
    return imp.getLastModifiedTime();
  }

  @Override
  public Category getCategory() {
    return imp.getCategory();
  }

  @Override
  public String getComment() {
    return imp.getComment();
  }

  @Override
  public TableSchema getSchema() {
    // A new MetaManagerTableSchema, with freshly converted column lists, is built on every call.
    // Two calls therefore return different objects, and callers should not compare schemas by
    // identity.
    TableSchema schemaImp = imp.getSchema();
    if(schemaImp == null) {
      return null;
    }
    return new MetaManagerTableSchema(odps, schemaImp);
  }

  @Override
  public StorageDescriptor getStorageDescriptor() {
    return sd;
  }

  /**
   * The size is the byte count from the table metadata. Both a null MetaData and a MetaException
   * surface as an unchecked RuntimeException.
   */
  public long getSize() {
    try {
      MetaData metaData = imp.getMetaData();
      if (metaData == null) {
        throw new RuntimeException("metaData is null");
      }
      return metaData.getByteNumber();
    } catch (MetaException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public long countSize() {
    return imp.countSize();
  }

  @Override
  public int getRetention() {
    // The retention is not read from `imp`; every call returns 0.
    return 0;
  }

  @Override
  public Iterable<Partition> getPartitions() {
    try {
      // The underlying iterator is taken once, here, and shared by every iterator() call on the
      // returned Iterable. The result can therefore be walked only once; a second loop resumes
      // where the first stopped.
      Iterator<Partition> impPartitions = imp.getPartitions().iterator();
      return new Iterable<Partition>() {
        @Override
        public Iterator<Partition> iterator() {
          return new Iterator<Partition>() {
            @Override
            public boolean hasNext() {
              return impPartitions.hasNext();
            }

            @Override
            public Partition next() {
              // Each element is wrapped on demand with this table as its parent, so partitions are
              // converted lazily during iteration.
              return new MetaManagerPartition(odps, MetaManagerTable.this, impPartitions.next());
            }
          };
        }
      };
    } catch (MetaException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Partition getPartition(PartitionSpec spec) {
    try {
      // Only the keys are lowercased; the values are copied unchanged. For example, a spec with
      // key "Ds" and value "A" is looked up as "ds" with value "A".
      PartitionSpec partitionSpec = new PartitionSpec();
      for (String k : spec.keys()) {
        partitionSpec.set(k.toLowerCase(), spec.get(k));
      }
      Partition impPartition = imp.getPartition(partitionSpec);
      // A missing partition returns null instead of a wrapper around null.
      if(impPartition == null) {
        return null;
      }
      return new MetaManagerPartition(odps, this, impPartition);
    } catch (MetaException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Iterable<Partition> getPartitions(PartitionSpec prePartitionSpec) {
    // Keys are lowercased here the same way as in getPartition, so matching does not depend on the
    // caller's key case.
    PartitionSpec partitionSpec = new PartitionSpec();
    for (String k : prePartitionSpec.keys()) {
      partitionSpec.set(k.toLowerCase(), prePartitionSpec.get(k));
    }

    final Iterable<Partition> partitions = imp.getPartitions(partitionSpec);
    // Unlike the no-argument getPartitions, the field initializer runs on each iterator() call, so
    // every iteration gets a fresh cursor over the wrapped iterable.
    return () -> new Iterator<Partition>() {

      Iterator iterator = partitions.iterator();

      @Override
      public boolean hasNext() {
        return iterator.hasNext();
      }

      @Override
      public Partition next() {
        return new MetaManagerPartition(odps, MetaManagerTable.this, (Partition) iterator.next());
      }
    };
  }

  @Override
  public Shard getShard() {
    try {
      Shard shardImp = imp.getShard();
      // A table without a shard yields null rather than a wrapped null.
      if(shardImp == null) {
        return null;
      }
      return new MetaManagerShard(odps, shardImp);
    } catch (MetaException e) {
      throw new RuntimeException(e);
    }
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
    return imp.getViewExpandedText();
  }

  @Override
  public Map<String, String> getParameters() {
    return imp.getParameters();
  }

  @Override
  public boolean isExternal() {
    return imp.isExternal();
  }

  @Override
  public boolean isExstorePhysical() {
    return imp.isExstorePhysical();
  }

  @Override
  public List<StatisticCounter> getUserStats() {
    return imp.getUserStats();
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
  public Boolean updateUserStatValue(String partName, String statValue) {
    return imp.updateUserStatValue(partName, statValue);
  }

  @Override
  public Iterable<Partition> getPartitionsByRange(String min, String max) {
    // Partitions from the range and name lookups are returned exactly as `imp` gives them, not
    // wrapped in MetaManagerPartition.
    return imp.getPartitionsByRange(min, max);
  }

  @Override
  public Iterable<Partition> getPartitionsByNames(Iterable<String> partitionSpecList) {
    return imp.getPartitionsByNames(partitionSpecList);
  }

  @Override
  public Iterable<Partition> getPartitions4ReadByNames(Iterable<String> partitions) {
    return imp.getPartitions4ReadByNames(partitions);
  }

  @Override
  public MetaData getMetaData() {
    return imp.getMetaData();
  }

  @Override
  public Iterable<StatisticCounterValue> getStatisticCounterValues() {
    return imp.getStatisticCounterValues();
  }

  @Override
  public boolean isPartitioned() {
    return imp.isPartitioned();
  }

  @Override
  public Cluster getCluster() {
    return imp.getCluster();
  }

  @Override
  public void reset() {
    imp.reset();
  }

}
