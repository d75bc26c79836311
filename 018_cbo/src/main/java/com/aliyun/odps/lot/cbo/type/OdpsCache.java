/*
 * Represents a table held in memory: it reports itself as memory-backed with no cluster, takes its
 * size from a Cache entry looked up by its own name in the metadata manager, and estimates row
 * width from its column types alone. The cache lookup result is kept once found, and a variable
 * name can be attached separately.
 */
package com.aliyun.odps.lot.cbo.type;

import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.lot.cbo.MetaManagerWrapper;
import com.aliyun.odps.lot.cbo.plan.OdpsStatsUtils;
import com.aliyun.odps.meta2.model.ClusterModel;

import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;

public class OdpsCache extends OdpsTable {

  private Cache cache;

  private String variableName;

  public OdpsCache(String project, String name,
                   String[] fieldNames,
                   RelDataType[] dataTypes,
                   int numOfPartitionCols,
                   Map<String, String> tblProps,
                   StorageDescriptor sd) {
    super(project, name, fieldNames, dataTypes, numOfPartitionCols, tblProps, sd);
  }

  @Override
  public boolean isMemory() {
    return true;
  }

  @Override
  public Cluster getCluster() {
    return ClusterModel.NONE_CLUSTER;
  }

  public Cache getCacheInternal() {
    // The lookup runs only while cache is null, so a missing entry is looked up again on each
    // call.
    if (cache == null) {
      cache = (Cache) MetaManagerWrapper.getInstance().getOdps().getCaches().get(getName());
    }
    return cache;
  }

  @Override
  public double getSize() {
    Cache cache = getCacheInternal();
    if (cache != null && cache.getSize() != null) {
      return cache.getSize();
    }
    // -1.0 signals an unknown size when there is no cache entry or it has no size.
    return -1.0d;
  }

  @Override
  public double getAvgRowSize() {
    return OdpsStatsUtils.getDefaultRowSize(getDataTypes());
  }

  public void setVariableName(String variableName) {
    this.variableName = variableName;
  }

  public String getVariableName() {
    return variableName;
  }
}
