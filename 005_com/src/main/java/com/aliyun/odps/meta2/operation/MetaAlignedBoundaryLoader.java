/*
 * Loads the aligned bucket boundary list for a clustered table or partition. load gets the cluster
 * meta file path from MetaHiveClient. It takes the storage location from the partition when a
 * partition spec is given, or from the table otherwise. It then asks ClusterMetaClient for the
 * boundaries identified by id. Unclustered input yields null, and a MetaException is logged and
 * rewrapped with the project and table name.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.meta.exception.ConcurrentModificationException;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.client.meta.ClusterMetaClient;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.meta2.model.ClusterModel;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaAlignedBoundaryLoader implements Loader<Cluster.BucketBoundaryList, Cluster> {

  private MetaHiveClient metaClient;
  private ClusterMetaClient clusterMetaClient;

  private static final Log LOG = LogFactory.getLog(MetaAlignedBoundaryLoader.class);

  @Inject
  public MetaAlignedBoundaryLoader(MetaHiveClient metaClient, ClusterMetaClient clusterMetaClient) {
    this.metaClient = metaClient;
    this.clusterMetaClient = clusterMetaClient;
  }

  @Override
  public Cluster.BucketBoundaryList load(Cluster parent, String id) throws MetaException {
    // The cast requires a ClusterModel; any other Cluster throws ClassCastException before the try
    // block, so that exception is not wrapped.
    ClusterModel cluster = (ClusterModel) parent;
    String project = cluster.getProjectName();
    String table = cluster.getTableName();
    String partSpec = cluster.getPartSpecStr();

    // A null or NONE cluster type returns null without making any metadata calls.
    if (cluster.getClusterType() == null
        || cluster.getClusterType() == Cluster.ClusterType.NONE) {
      return null;
    }

    try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_REPARTITION_BUCKET, LOG)) {
      // Get meta file path
      String clusterMetaPath = metaClient.getClusterMetaFilePath(
          project, table, PartitionUtils.getSpecMap(partSpec));

      // get storage descriptor
      String location;
      // StringUtils.isEmpty is true for both null and "", so either means a non-partitioned table
      // and the location comes from the table's descriptor.
      if (StringUtils.isEmpty(partSpec)) {
        Table tbl = metaClient.getTable4Read(project, table);
        if (tbl == null) {
          throw new ConcurrentModificationException(
              "Table " + project + "." + table + " does NOT exist. "
                  + "There is a concurrent modification."
          );
        }
        location = tbl.getStorageDescriptor().getLocation();
      } else {
        Partition part = metaClient.getPartition4Read(project, table, partSpec);
        if (part == null) {
          throw new ConcurrentModificationException(
              "Partition " + project + "." + table + "(" + partSpec + ") does NOT exist. "
                  + "There is a concurrent modification.");
        }
        location = part.getStorageDescriptor().getLocation();
      }

      LOG.info(String.format("meta file location: %s/%s", location, clusterMetaPath));
      Cluster.BucketBoundaryList boundaryList = clusterMetaClient.getAlignedBoundaryList(
          location, clusterMetaPath, id);
      return boundaryList;
    } catch (MetaException e) {
      LOG.warn(ExceptionUtils.getStackTrace(e));
      throw new MetaException("Load meta failed:" + cluster.getProjectName() + "." + cluster.getTableName(), e);
    }
  }
}
