/*
 * Accepts cluster metadata only when it is non-null, its type is not NONE, and it has at least one
 * cluster key.
 */
package com.aliyun.odps.lot.cbo.exec;

import com.aliyun.odps.compiler.meta.Cluster;

public class ClusterUtils {
  public static boolean isValidCluster(Cluster cluster) {
    return !(cluster == null ||
        cluster.getClusterType() == Cluster.ClusterType.NONE ||
        cluster.getClusterKeys() == null ||
        cluster.getClusterKeys().isEmpty());
  }
}
