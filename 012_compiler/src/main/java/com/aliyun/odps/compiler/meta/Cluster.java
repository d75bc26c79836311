/*
 * Describes how data is clustered: the clustering type, cluster and sort key columns, bucket
 * count, per-bucket details and hasher name. It also returns bucket boundaries aligned to a
 * requested number of tuples per bucket. BucketBoundary and BucketBoundaryList hold those
 * boundaries, and DUMMY answers for data with no clustering.
 */
package com.aliyun.odps.compiler.meta;

import java.util.List;

public interface Cluster {
  ClusterType getClusterType();

  List<Key> getClusterKeys();

  List<Key> getSortKeys();

  int getNumberOfBuckets();

  BucketBoundaryList getAlignedBucketBoundary(int numKeys, long tuplesPerBucket,
                                              List<Integer> bucketIds);

  List<Bucket> getBuckets();

  String getHasher();

  enum ClusterType {
    NONE,
    HASH, /* pick a hash function like Java.Object.hashCode() */
    RANGE /* pick a range partitioning function like PNR */
  }

  class BucketBoundary {
    public int bucketId;
    public List<Object> boundaryValues;

    private BucketBoundary() {
    }

    public BucketBoundary(int bucketId, List<Object> boundaryValues) {
      this.bucketId = bucketId;
      this.boundaryValues = boundaryValues;
    }

    @Override
    public String toString() {
      // Example: bucket 3 with values a and b prints "[3:a,b]"; an empty value list prints "[3:]".
      String value = "[" + bucketId + ":";
      boolean first = true;
      for (Object o : boundaryValues) {
        value += first ? o : ("," + o);
        first = false;
      }
      value += "]";
      return value;
    }
  }

  class BucketBoundaryList {
    public String id;
    public List<BucketBoundary> boundaryList;

    private BucketBoundaryList() {
    }

    public BucketBoundaryList(String id, List<BucketBoundary> boundaryList) {
      this.id = id;
      this.boundaryList = boundaryList;
    }
  }

  /**
   * Reports type NONE and the hasher name "default", and returns null for keys, buckets and
   * boundaries, so callers reading its lists get null.
   */
  Cluster DUMMY = new Cluster() {
    @Override
    public ClusterType getClusterType() {
      return ClusterType.NONE;
    }

    @Override
    public List<Key> getClusterKeys() {
      return null;
    }

    @Override
    public List<Key> getSortKeys() {
      return null;
    }

    @Override
    public int getNumberOfBuckets() {
      // -1 marks that no bucket count exists.
      return -1;
    }

    @Override
    public List<Bucket> getBuckets() {
      return null;
    }

    @Override
    public String getHasher() {
      return "default";
    }

    @Override
    public BucketBoundaryList getAlignedBucketBoundary(int numKeys, long tuplesPerBucket,
                                                       List<Integer> bucketIds) {
      return null;
    }
  };

  public interface Key {
    int getColumnIndex();

    boolean getAsc();
  }

  public interface Bucket {
    int getIndexId();

    List getFiles();

    List getLower();

    List getUpper();

    Boolean isLowerInclusive();

    Boolean isUpperInclusive();
  }
}
