/*
 * Base for tables and partitions that lazily derives Calcite distribution and collation traits
 * from a cluster description supplied by the subclass, and reads byte sizes from metadata.
 * getDistribution and getCollation call recomputeTrait only while distribution is null.
 * recomputeTrait turns hash or range cluster keys into signed column indexes via keyToIndexes,
 * then into field collations via of. getSizeInternal picks between a plain size rule and a
 * forced-fetch rule, depending on the metadata manager mode.
 */
package com.aliyun.odps.lot.cbo.type;

import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.lot.cbo.MetaManagerWrapper;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.rel.OdpsRelFieldCollation;
import com.aliyun.odps.lot.cbo.trait.OdpsRelCollations;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.schema.impl.AbstractTable;

public abstract class OdpsEntity extends AbstractTable {
  protected Map<String, String> properties;
  protected StorageDescriptor sd;
  protected static final double DEFAULT_SIZE = 200000000000d;
  protected static final double FULL_SCAN_DEFAULT_SIZE = 20000000000000d;
  protected Double size;

  /**
   * Both stay null until first computed; distribution serves as the marker that collation is ready
   * too.
   */
  protected RelDistribution distribution;
  protected RelCollation collation;

  public OdpsEntity(Map<String, String> properties, StorageDescriptor sd) {
    this.properties = properties;
    this.sd = sd;
  }

  /**
   * Encodes direction into the index: ascending column i stays i and descending becomes -i-1, so
   * column 0 descending is -1 and column 3 descending is -4, never colliding with ascending
   * values. Null or empty keys give an empty list.
   */
  protected List<Integer> keyToIndexes(List<ClusteredByDesc.KeyInfo> keys) {
    List<Integer> keyIndexes = Lists.newArrayList();
    if (keys != null && !keys.isEmpty()) {
      for (ClusteredByDesc.KeyInfo ki : keys) {
        if (!ki.getAsc()) {
          keyIndexes.add(-ki.getColumnIndex() - 1);
        } else {
          keyIndexes.add(ki.getColumnIndex());
        }
      }
      return keyIndexes;
    }

    return keyIndexes;
  }


  /**
   * A null description sets both traits to ANY and EMPTY even if they were already set. Otherwise
   * traits are computed only while distribution is still null, so later calls keep the first
   * result.
   */
  protected void recomputeTrait(ClusteredByDesc clusteredByDesc) {
    if (clusteredByDesc == null) {
      distribution = OdpsRelDistributions.ANY;
      collation = OdpsRelCollations.EMPTY;
      return;
    }
    if (distribution == null) {
      assert (collation == null);

      Cluster.ClusterType clusterType = clusteredByDesc.getClusterType();
      switch (clusterType) {
        case HASH: {
          List<ClusteredByDesc.KeyInfo> clusterKeys = clusteredByDesc.getClusterKeys();
          // HASH needs at least one cluster key; sort keys may be absent and then give an empty
          // collation.
          if (clusterKeys == null || clusterKeys.isEmpty()) {
            throw new RuntimeException("Cluster is incomplete:" + clusteredByDesc);
          }
          List<Integer> distributionKeys = keyToIndexes(clusterKeys);

          List<ClusteredByDesc.KeyInfo> sortKeys = clusteredByDesc.getSortKeys();
          List<Integer> collationKeys = keyToIndexes(sortKeys);

          distribution = OdpsRelDistributions.hash(
              distributionKeys,
              clusteredByDesc.getNumberOfBuckets(),
              false,
              clusteredByDesc.getHasher()
          );

          collation = of(collationKeys);
        }
        break;

        case RANGE: {
          List<ClusteredByDesc.KeyInfo> clusterKeys = clusteredByDesc.getClusterKeys();
          if (clusterKeys == null || clusterKeys.isEmpty()) {
            throw new RuntimeException("Cluster is incomplete:" + clusteredByDesc);
          }
          List<Integer> distributionKeys = keyToIndexes(clusterKeys);

          List<ClusteredByDesc.KeyInfo> sortKeys = clusteredByDesc.getSortKeys();
          List<Integer> collationKeys = keyToIndexes(sortKeys);

          // Missing buckets give null boundaries; otherwise there is one key range per bucket, in
          // bucket order.
          List<ClusteredByDesc.KeyRange> boundaries = clusteredByDesc.getBuckets() == null ? null :
              clusteredByDesc.getBuckets().stream()
                  .map(ClusteredByDesc.BucketInfo::getRange)
                  .collect(Collectors.toList());

          // Range keys go through of, so descending keys are decoded back into a column and a
          // direction.
          distribution = OdpsRelDistributions.range(of(distributionKeys),
              boundaries,
              clusteredByDesc.getNumberOfBuckets());

          collation = of(collationKeys);
        }
        break;

        case NONE:
        default:
          // Any other cluster type also lands here; with assertions enabled, only NONE passes.
          assert clusterType == Cluster.ClusterType.NONE;
          distribution = OdpsRelDistributions.ANY;
          collation = OdpsRelCollations.EMPTY;
          break;
      }
    }
  }

  /**
   * Reverses keyToIndexes: -4 becomes column 3 descending, and 2 becomes column 2 with the default
   * direction.
   */
  private RelCollation of(List<Integer> collationKeys) {
    List<OdpsRelFieldCollation> fieldCollations = Lists.newArrayList();
    for (Integer key : collationKeys) {
      if (key >= 0) {
        fieldCollations.add(new OdpsRelFieldCollation(key));
      } else {
        fieldCollations.add(new OdpsRelFieldCollation(-key - 1, RelFieldCollation.Direction.DESCENDING));
      }
    }
    return OdpsRelCollations.of(fieldCollations);
  }

  /**
   * -1.0 means unknown. Outside forced-fetch mode the byte count is returned whenever it is
   * present. In forced-fetch mode it counts only when both the record count and the byte count are
   * positive; failing that, the cascaded byte count is used if getPanguByteNum is set.
   */
  protected Double getSizeInternal(MetaData metaData, boolean getPanguByteNum) {
    if (metaData == null) {
      return Double.valueOf(-1.0D);
    }
    Long byteNum = metaData.getByteNumber();
    if (!MetaManagerWrapper.getInstance().isOfflineForceFetchSize()) {
      return byteNum == null ? Double.valueOf(-1.0D) : Double.valueOf(byteNum.longValue());
    }

    Long recordNum = metaData.getRecordNumber();
    if (recordNum != null && recordNum.longValue() > 0L && byteNum != null && byteNum.longValue() > 0L) {
      return new Double(byteNum.longValue());
    }
    if (getPanguByteNum) {
      byteNum = metaData.getByteNumberCascade();
      if (byteNum != null) {
        return new Double(byteNum.longValue());
      }
    }
    return new Double(-1.0d);
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public boolean hasClusterBy() {
    // Triggers trait computation if needed; true for HASH or RANGE clustering, false for NONE or a
    // null description.
    return getDistribution().getType() != RelDistribution.Type.ANY;
  }

  protected abstract ClusteredByDesc getClusteredByDesc();

  /**
   * True for a null description, missing or empty cluster keys, or a null cluster type.
   */
  protected boolean isClusterIncomplete(ClusteredByDesc clusteredByDesc) {
    if (clusteredByDesc == null || clusteredByDesc.getClusterKeys() == null ||
        clusteredByDesc.getClusterKeys().isEmpty() || clusteredByDesc.getClusterType() == null) {
      return true;
    }
    return false;
  }

  public RelDistribution getDistribution() {
    if (distribution == null) {
      recomputeTrait(getClusteredByDesc());
    }
    return distribution;
  }

  public RelCollation getCollation() {
    // Tests distribution rather than collation because recomputeTrait sets both together.
    if (distribution == null) {
      recomputeTrait(getClusteredByDesc());
    }
    return collation;
  }

  public StorageDescriptor getStorageDescriptor() {
    return sd;
  }

  protected static Table getTableFromMetaManager(String project, String tableName) {
    return (Table)
        ((Project) MetaManagerWrapper.getInstance()
            .getOdps()
            .getProjects()
            .get(project))
            .getTables()
            .get(tableName);
  }
}
