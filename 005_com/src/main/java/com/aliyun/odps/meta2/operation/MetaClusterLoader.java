/*
 * Loads a table's or partition's cluster layout from its cluster meta file into a ClusterModel,
 * after checking that it agrees with the layout derived from metadata. load looks up the meta file
 * path and the table, then picks the partition's or the table's storage descriptor. It marshals
 * the expected Cluster with MetaMarshaller and reads the file's Cluster from ClusterMetaClient at
 * that descriptor's location. It then compares cluster type, bucket count, cluster keys, sort keys
 * and bucket presence, in that order, and the first mismatch calls update(null) and returns. The
 * return value is always true, so the outcome is carried only by what is written into the
 * ClusterModel.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.exception.DataVersionException;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.meta.exception.ConcurrentModificationException;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.client.meta.ClusterMetaClient;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.meta2.client.meta.MetaMarshaller;
import com.aliyun.odps.meta2.model.ClusterModel;
import com.aliyun.odps.meta2.util.MetaUtil;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaClusterLoader implements Loader<Boolean, Cluster> {

  private static final Log LOG = LogFactory.getLog(MetaClusterLoader.class);

  private MetaHiveClient metaClient;
  private ClusterMetaClient clusterMetaClient;
  private MetaMarshaller metaMarshaller;

  @Inject
  public MetaClusterLoader(MetaHiveClient metaClient, ClusterMetaClient clusterMetaClient, MetaMarshaller metaMarshaller) {
    this.metaClient = metaClient;
    this.clusterMetaClient = clusterMetaClient;
    this.metaMarshaller = metaMarshaller;
  }

  @Override
  public Boolean load(Cluster parent, String id) throws MetaException {
    // The cast requires a ClusterModel; any other Cluster throws ClassCastException before the try
    // block, so that exception is not wrapped.
    ClusterModel cluster = (ClusterModel) parent;
    String project = cluster.getProjectName();
    String table = cluster.getTableName();
    String partSpec = cluster.getPartSpecStr();

    // Unclustered input returns without touching the model, unlike the empty-path and mismatch
    // branches, which reset it with update(null).
    if (cluster.getClusterType() == null
        || cluster.getClusterType() == Cluster.ClusterType.NONE) {
      return true;
    }

    try (MetaProfiling ignore = MetaProfiling.jni(MetaMetrics.JNI_GET_CLUSTER, LOG)) {
      // get cluster meta file path
      // if the meta file path is null or empty, no need to load meta
      String clusterMetaPath = metaClient.getClusterMetaFilePath(
          project, table, PartitionUtils.getSpecMap(partSpec));
      // Null and empty paths are treated alike, and the model is still reset through update(null)
      // before returning.
      if (StringUtils.isEmpty(clusterMetaPath)) {
        cluster.update(null);
        return true;
      }

      // get storage descriptor
      Table tbl = metaClient.getTable4Read(project, table);
      // The table is fetched even for a partition because marshallCluster needs it alongside the
      // partition's descriptor and spec.
      if (tbl == null) {
        throw new ConcurrentModificationException(
            "Table " + project + "." + table + " does NOT exist. "
                + "Maybe there is a concurrent modification.");
      }
      // The chosen descriptor sets both the expected layout and the location of the meta file, so
      // a partition is checked against its own file.
      StorageDescriptor sd;
      if (StringUtils.isEmpty(partSpec)) {
        sd = tbl.getStorageDescriptor();
      } else {
        Partition part = metaClient.getPartition4Read(project, table, partSpec);
        if (part == null) {
          throw new ConcurrentModificationException(
              "Partition " + project + "." + table + "(" + partSpec + ") does NOT exist. "
                  + "There is a concurrent modification."
          );
        }
        sd = part.getStorageDescriptor();
      }

      // get cluster description by storage descriptor
      Cluster sdCluster = metaMarshaller.marshallCluster(tbl, partSpec, sd);

      // get cluster description by meta file
      String location = sd.getLocation();
      LOG.info(String.format("meta file location: %s/%s", location, clusterMetaPath));
      Cluster mfCluster = clusterMetaClient.getClusterDesc(location, clusterMetaPath);

      // 1. check cluster type match
      if (!sdCluster.getClusterType().equals(mfCluster.getClusterType())) {
        LOG.warn("Load Cluster Meta file fail: "
            + project + "." + table
            + ", meta cluster type: " + sdCluster.getClusterType()
            + ", file cluster type: " + mfCluster.getClusterType());
        cluster.update(null);
        return true;
      }
      // 2. check bucket num match
      boolean checkBucketNumFail = false;
      // A negative bucket count in the file always fails. Otherwise the counts must be equal,
      // except for RANGE with 0 metadata buckets, which accepts any non-negative file count.
      // Example: RANGE with metadata 0 and file 8 passes; HASH with metadata 4 and file 8 fails;
      // RANGE with metadata 0 and file -1 fails.
      if (mfCluster.getNumberOfBuckets() < 0) {
        checkBucketNumFail = true;
      } else if (sdCluster.getClusterType() != Cluster.ClusterType.RANGE
          || sdCluster.getNumberOfBuckets() != 0) {
        checkBucketNumFail = sdCluster.getNumberOfBuckets() != mfCluster.getNumberOfBuckets();
      }
      if (checkBucketNumFail) {
        LOG.warn("Load Cluster Meta file fail: "
            + project + "." + table
            + ", meta bucketNum: " + sdCluster.getNumberOfBuckets()
            + ", file bucketNum: " + mfCluster.getNumberOfBuckets());
        cluster.update(null);
        return true;
      }
      // 3. check cluster keys match
      if (sdCluster.getClusterType() == Cluster.ClusterType.RANGE) {
        if (!Objects.equals(sdCluster.getClusterKeys(), mfCluster.getClusterKeys())) {
          LOG.warn("Load Cluster Meta file fail: "
              + project + "." + table
              + ", meta clusterKeys: " + sdCluster.getClusterKeys()
              + ", file clusterKeys: " + mfCluster.getClusterKeys());
          cluster.update(null);
          return true;
        }
      } else if (sdCluster.getClusterType() == Cluster.ClusterType.HASH) {
        // When both HASH key lists are null, only a warning is logged and the check falls through
        // to sort keys; when exactly one is null, it counts as a mismatch.
        if ((sdCluster.getClusterKeys() == null && mfCluster.getClusterKeys() == null)) {
          LOG.warn("The cluster key is null.");
        } else if ((sdCluster.getClusterKeys() == null && mfCluster.getClusterKeys() != null)
            || (sdCluster.getClusterKeys() != null && mfCluster.getClusterKeys() == null)) {
          LOG.warn("Load Cluster Meta file fail: "
              + project + "." + table
              + ", meta clusterKeys: " + sdCluster.getClusterKeys()
              + ", file clusterKeys: " + mfCluster.getClusterKeys());
          cluster.update(null);
          return true;
        } else {
          List<Cluster.Key> sdKeys = MetaUtil.sortedHashClusterKey(sdCluster.getClusterKeys());
          List<Cluster.Key> mfKeys = MetaUtil.sortedHashClusterKey(mfCluster.getClusterKeys());
          if (!Objects.equals(sdKeys, mfKeys)) {
            LOG.warn("Load Cluster Meta file fail: "
                + project + "." + table
                + ", meta clusterKeys: " + sdCluster.getClusterKeys()
                + ", file clusterKeys: " + mfCluster.getClusterKeys());
            cluster.update(null);
            return true;
          }
        }
      }
      // 4. check sort keys match
      if (!Objects.equals(sdCluster.getSortKeys(), mfCluster.getSortKeys())) {
        LOG.warn("Load Cluster Meta file fail: "
            + project + "." + table
            + ", meta sortKeys: " + sdCluster.getSortKeys()
            + ", file sortKeys: " + mfCluster.getSortKeys());
        cluster.update(null);
        return true;
      }
      // 5. check buckets not null or empty
      if (mfCluster.getBuckets() == null || mfCluster.getBuckets().isEmpty()) {
        LOG.warn("Load Cluster Meta file fail: "
            + project + "." + table
            + ", file buckets: " + mfCluster.getBuckets() + " is null or empty.");
        cluster.update(null);
        return true;
      }

      // all check pass, update cluster model structure
      cluster.update((ClusterModel) mfCluster);
    } catch (DataVersionException | MetaException e) {
      // DataVersionException and MetaException are rethrown as they are; only other exceptions are
      // logged and wrapped with the project and table name.
      throw e;
    } catch (Exception e) {
      LOG.warn(ExceptionUtils.getStackTrace(e));
      throw new MetaException("Load Cluster Meta fail:" + cluster.getProjectName() + "." + cluster.getTableName(), e);
    }
    // Reached only after every check passes and update has stored the file's cluster.
    return true;
  }
}
