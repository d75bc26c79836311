/*
 * Declares the lookup of a cluster description, the lookup of an aligned bucket boundary list for
 * a table, and close.
 */
package com.aliyun.odps.meta2.client.meta;

import com.aliyun.odps.compiler.meta.Cluster;

import java.io.IOException;

public interface ClusterMetaClient {
  Cluster getClusterDesc(String projectName, String clusterId);
  void close() throws IOException;
  Cluster.BucketBoundaryList getAlignedBoundaryList(String project, String table, String alignid);
}
