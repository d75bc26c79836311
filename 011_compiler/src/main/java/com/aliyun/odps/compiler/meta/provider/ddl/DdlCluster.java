/*
 * Holds a table's clustering layout: the constructor stores the cluster type, cluster-key list,
 * sort-key list and bucket count, and the Cluster getters return each of them unchanged.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.meta.Cluster;

import java.util.List;

public class DdlCluster implements Cluster {

  private ClusterType clusterType;
  private List<Key> clusterKeys;
  private List<Key> sortKeys;
  private int bucketNum;

  /**
   * The two key lists are kept by reference, so later changes a caller makes to the same list
   * objects show through getClusterKeys and getSortKeys. No check is made on bucketNum or on null
   * arguments.
   */
  public DdlCluster(ClusterType clusterType,
                    List<Key> clusterKeys,
                    List<Key> sortKeys,
                    int bucketNum) {
    this.clusterType = clusterType;
    this.clusterKeys = clusterKeys;
    this.sortKeys = sortKeys;
    this.bucketNum = bucketNum;
  }

  @Override
  public ClusterType getClusterType() {
    return clusterType;
  }

  @Override
  public List<Key> getClusterKeys() {
    return clusterKeys;
  }

  @Override
  public List<Key> getSortKeys() {
    return sortKeys;
  }

  @Override
  public int getNumberOfBuckets() {
    return bucketNum;
  }

  public List<Bucket> getBuckets() {
    // TODO how to implement DDL getBuckets
    return null;
  }

  public String getHasher() {
    // TODO how to implement DDL getHasher
    return "default";
  }

  public BucketBoundaryList getAlignedBucketBoundary(int numKeys,
                                                     long tuplesPerBucket,
                                                     List<Integer> bucketIds) {
    // TODO how to implement DDL getAlignedBucketBoundary
    return null;
  }
}
