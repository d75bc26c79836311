/*
 * Wraps one metadata Partition for the optimizer and caches its row count and byte size after the
 * first read. Cluster information comes from the partition's own cluster. In offline mode an
 * incomplete description is replaced by ClusteredByDesc.EMPTY instead of being used as is. Row
 * type and statistic are not supplied and return null.
 */
package com.aliyun.odps.lot.cbo.type;

import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.lot.cbo.MetaManagerWrapper;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;

import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.Statistic;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OdpsPartition extends OdpsEntity {

  private static final Log LOG = LogFactory.getLog(OdpsPartition.class);

  private final Partition p;
  /**
   * Hides the size field of OdpsEntity; getSize caches its result here.
   */
  private Double size;
  private Double rowCount;

  protected OdpsPartition(Map<String, String> properties, Partition p, StorageDescriptor sd) {
    super(properties, sd);
    this.p = p;
  }

  public static OdpsPartition create(Map<String, String> properties, Partition p, StorageDescriptor sd) {
    return new OdpsPartition(properties, p, sd);
  }

  @Override
  public RelDataType getRowType(RelDataTypeFactory typeFactory) {
    //TODO, 合并table and partition 的 row type
    return null;
  }

  @Override
  public Statistic getStatistic() {
    return null;
  }

  /**
   * Cached on first call; a null or non-positive record count becomes -1.0, and a missing
   * partition throws MetaException.
   */
  public double getRowCount() {
    if (rowCount == null) {
      Partition part = getInnerPartition();
      Long recordNumber = part.getMetaData().getRecordNumber();
      if (recordNumber != null && recordNumber > 0) {
        rowCount = new Double(recordNumber);
      } else {
        rowCount = new Double(-1.0d);
      }
    }
    return rowCount;
  }

  public double getSize(boolean getPanguByteNum) {
    // Starts from DEFAULT_SIZE, which stays if the partition is exstore or metadata access throws
    // MetaException. The first result is cached whatever getPanguByteNum is passed on later calls.
    if (size == null) {
      size = DEFAULT_SIZE;
      Partition part = getPartitionInternal();
      if (part != null) {
        try {
          if (!PartitionUtils.isExstore(part)) {
            size = getSizeInternal(part.getMetaData(), getPanguByteNum);
          }
        } catch (MetaException e) {
          LOG.warn(e);
        }
      } else {
        LOG.warn("Could not find the partition from MetaManager, Use DEFAULT_SIZE as the partition size.");
      }
    }
    return size;
  }

  private Partition getPartitionInternal() {
    if (p != null) {
      return p;
    } else {
      throw new MetaException("No partition for OdpsPartition");
    }
  }

  public Partition getInnerPartition() {
    return getPartitionInternal();
  }

  @Override
  protected ClusteredByDesc getClusteredByDesc() {
    // Throws MetaException when no partition is held.
    ClusteredByDesc clusteredByDesc = ClusteredByDesc.create(getPartitionInternal().getCluster());

    if (MetaManagerWrapper.getInstance().isOfflineMode()
        && isClusterIncomplete(clusteredByDesc)) {
      return ClusteredByDesc.EMPTY;
    }
    return clusteredByDesc;
  }
}
