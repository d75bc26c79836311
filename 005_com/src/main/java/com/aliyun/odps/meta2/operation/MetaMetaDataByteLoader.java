/*
 * Computes the stored byte size of a table or partition. The meta client gives the storage
 * location and, for clustered data, the path of a cluster meta file; the Pangu client then
 * measures the location and the meta file's size is subtracted so that only data bytes are
 * reported. -1 stands for an unknown size, returned when stat routing is set or a storage call
 * fails, while a missing table or partition raises a ConcurrentModificationException.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.fs.Path;
import com.aliyun.odps.meta.exception.ConcurrentModificationException;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.meta2.client.meta.PanguClient;
import com.aliyun.odps.meta2.model.MetaDataModel;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaMetaDataByteLoader implements Loader<Long, MetaData> {

  private static final Log LOG = LogFactory.getLog(MetaMetaDataByteLoader.class);
  private PanguClient panguClient;
  private MetaHiveClient metaClient;

  @Inject
  public MetaMetaDataByteLoader(PanguClient panguClient, MetaHiveClient metaClient) {
    this.panguClient = panguClient;
    this.metaClient = metaClient;
  }

  @Override
  public Long load(MetaData parent, String id) throws MetaException {
    // metadata & statRouter
    MetaDataModel metadata = (MetaDataModel) parent;
    if (metadata.getStatRouter() != null) {
      return -1L;
    }

    // Stays null unless the table or partition is clustered; null skips the subtraction below.
    String clusterMetaPath = null;
    String projectName = metadata.getProjectName();
    String tableName = metadata.getTableName();
    String partitionSpecStr = metadata.getPartitionSpecStr();

    // 分区，先去HMS拉取（集群）存储类型，抓取的size中剔除这部分列存的信息
    String location;
    if (StringUtils.isEmpty(partitionSpecStr)) { // 表
      Table tbl = metaClient.getTable4Read(projectName, tableName);
      if (tbl == null) {
        throw new ConcurrentModificationException(
            "Table " + projectName + "." + tableName
                + " does NOT exist. Maybe there is a concurrent modification.");
      }
      location = tbl.getStorageDescriptor().getLocation();
      Cluster cluster = tbl.getCluster();
      // Clustering counts only for a non-null type other than NONE; this table branch passes null
      // as the partition map, the partition branch passes the spec parsed into a map.
      if (cluster != null && cluster.getClusterType() != null
          && cluster.getClusterType() != Cluster.ClusterType.NONE) {
        clusterMetaPath = metaClient.getClusterMetaFilePath(projectName, tableName, null);
      }
    } else {
      // 分区（先从HMS取集群存储信息）
      Partition part = metaClient.getPartition4Read(projectName, tableName, partitionSpecStr);
      if (part == null) {
        throw new ConcurrentModificationException(
            "Partition " + projectName + "." + tableName + "(" + partitionSpecStr
                + ") does NOT exist. There is a concurrent modification.");
      }
      location = part.getStorageDescriptor().getLocation();
      Cluster cluster = part.getCluster();
      if (cluster != null && cluster.getClusterType() != null
          && cluster.getClusterType() != Cluster.ClusterType.NONE) {
        clusterMetaPath = metaClient.getClusterMetaFilePath(projectName, tableName,
                                                            PartitionUtils.getSpecMap(partitionSpecStr));
      }
    }

    // Pangu拉取size
    try (MetaProfiling ignore = MetaProfiling.pangu(MetaMetrics.PANGU_GET_SIZE, LOG)) {
      long size = panguClient.getSize(location);
      // The meta file path is resolved relative to the location and subtracted only when the total
      // is positive. Example: 1000 bytes at the location and a 40-byte meta file give 960; a total
      // of 0 returns 0 with no second call.
      if (size > 0 && clusterMetaPath != null) {
        size -= panguClient.getSize(new Path(location, clusterMetaPath).toString());
      }
      return size;
    } catch (Throwable th) {
      LOG.warn("PanguClient fetch size on the location(" + location + ") failure: " + th.getMessage());
      return -1L;
    }
  }
}
