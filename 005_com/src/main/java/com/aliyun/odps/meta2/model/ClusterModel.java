/*
 * Describes how a table or partition is clustered: its type, cluster and sort keys, bucket count,
 * hasher, buckets and aligned bucket boundaries. The getters for keys, buckets, count and hasher
 * first call loadClusterModel, which carries a @Load annotation naming hasLoaded; the boundary
 * lookup goes through loadFromBoundaryMap, annotated for boundaryMap. update takes values from a
 * server copy when the cluster type matches, or clears them when given null. copy gives new key
 * lists and bucket objects but shares the boundary map.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.meta2.aop.Load;
import com.google.common.base.Joiner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterModel implements Cluster, Model<ClusterModel> {

  private static final Logger LOG = LoggerFactory.getLogger(ClusterModel.class);

  /**
   * Shared default built by the no-arg constructor: type NONE, -1 buckets, hasher "default", empty
   * boundary map.
   */
  public static final Cluster NONE_CLUSTER = new ClusterModel();

  /**
   * Transient location fields (project, table, partition spec) are left out of serialization and
   * are not carried over by copy.
   */
  private transient String projectName;
  private transient String tableName;

  private transient String partSpecStr;

  private Cluster.ClusterType clusterType;

  /**
   * Null until update runs, then true; loadClusterModel returns it.
   */
  private transient Boolean hasLoaded = null;

  private double prunedRatio = 1.0;

  /**
   * -1 means no bucket count is known; both the constructor and clean set this value.
   */
  private int numberOfBuckets = -1;
  private List<Bucket> buckets;
  private String hasher;
  /**
   * Keyed by strings of the form "b1:b2,...,numKeys,bucketNumberInst" built in
   * getAlignedBucketBoundary.
   */
  private Map<String, BucketBoundaryList> boundaryMap;

  @Override
  public ClusterModel copy() {
    ClusterModel n = new ClusterModel();
    n.clusterType = clusterType;
    // Every key must be a KeyModel for the cast; KeyModel.copy returns the same object, so the new
    // list holds the same key instances.
    n.clusterKeys = !Objects.isNull(clusterKeys) ? clusterKeys.stream()
                                                   .map(key -> ((KeyModel) key).copy())
                                                   .collect(Collectors.toList()) : null;
    n.sortKeys = !Objects.isNull(sortKeys) ? sortKeys.stream()
                                             .map(key -> ((KeyModel) key).copy())
                                             .collect(Collectors.toList()) : null;
    // Each BucketModel.copy shares its key and file lists, so only the bucket objects themselves
    // are new.
    n.buckets = !Objects.isNull(buckets) ? buckets.stream()
                                           .map(bucket -> ((BucketModel) bucket).copy())
                                           .collect(Collectors.toList()) : null;
    n.prunedRatio = prunedRatio;
    n.numberOfBuckets = numberOfBuckets;
    n.hasher = hasher;
    // The boundary map is shared, so entries added through one copy are seen by the other.
    n.boundaryMap = boundaryMap;
    return n;
  }

  @Load(field = "hasLoaded", type = "cluster")
  protected Boolean loadClusterModel() {
    return hasLoaded;
  }

  /**
   * One bucket: an index, lower and upper key tuples with inclusivity flags, and its file paths.
   */
  public static class BucketModel implements Bucket, Model<BucketModel> {

    private int indexId;
    private List<Object> lowerKey;
    private List<Object> upperKey;

    /**
     * Boxed, so the getters return null until a setter (which takes a primitive) has run.
     */
    private Boolean includeLower;
    private Boolean includeUpper;
    private List<String> filePaths;

    @Override
    public int getIndexId() {
      return indexId;
    }

    @Override
    public List getFiles() {
      return filePaths;
    }

    @Override
    public List getLower() {
      return lowerKey;
    }

    @Override
    public List getUpper() {
      return upperKey;
    }

    @Override
    public Boolean isLowerInclusive() {
      return includeLower;
    }

    @Override
    public Boolean isUpperInclusive() {
      return includeUpper;
    }

    public void setIndexId(int indexId) {
      this.indexId = indexId;
    }

    public void setLowerKey(List<Object> lowerKey) {
      this.lowerKey = lowerKey;
    }

    public void setUpperKey(List<Object> upperKey) {
      this.upperKey = upperKey;
    }

    public void setIncludeLower(boolean includeLower) {
      this.includeLower = includeLower;
    }

    public void setIncludeUpper(boolean includeUpper) {
      this.includeUpper = includeUpper;
    }

    public void setFilePaths(List<String> filePaths) {
      this.filePaths = filePaths;
    }

    @Override
    public BucketModel copy() {
      // Copies references only; the key and file lists stay shared with the original bucket.
      BucketModel n = new BucketModel();
      n.indexId = indexId;
      n.lowerKey = lowerKey;
      n.upperKey = upperKey;
      n.includeLower = includeLower;
      n.includeUpper = includeUpper;
      n.filePaths = filePaths;
      return n;
    }

  }

  public void setHasLoaded(Boolean hasLoaded) {
    this.hasLoaded = hasLoaded;
  }

  @Override
  public int getNumberOfBuckets() {
    loadClusterModel();
    return numberOfBuckets;
  }

  @Override
  public List<Bucket> getBuckets() {
    loadClusterModel();
    return buckets;
  }

  @Override
  public String getHasher() {
    loadClusterModel();
    return hasher;
  }

  public ClusterModel() {
    clusterType = ClusterType.NONE;
    numberOfBuckets = -1;
    hasher = "default";
    boundaryMap = new HashMap<>();
  }

  public void setHasher(String hasher) {
    this.hasher = hasher;
  }

  public void setNumberOfBuckets(int numberOfBuckets) {
    this.numberOfBuckets = numberOfBuckets;
  }


  private List<Cluster.Key> clusterKeys;

  private List<Key> sortKeys;

  @Override
  public Cluster.ClusterType getClusterType() {
    return clusterType;
  }

  @Override
  public List<Key> getClusterKeys() {
    loadClusterModel();
    return clusterKeys;
  }

  @Override
  public List<Key> getSortKeys() {
    loadClusterModel();
    return sortKeys;
  }


  @Override
  public BucketBoundaryList getAlignedBucketBoundary(int numKeys, long bucketNumberInst,
                                                     List<Integer> alignedBuckets) {
    // The assert only runs with assertions enabled; otherwise an empty list yields a key that
    // starts with ",".
    assert alignedBuckets.size() > 0;
    // Example: alignedBuckets [4, 8], numKeys 2, bucketNumberInst 16 give the key "4:8,2,16".
    String key = Joiner.on(':').join(alignedBuckets)
                 + "," + numKeys
                 + "," + bucketNumberInst;
    return loadFromBoundaryMap(key);
  }

  /**
   * Returns null when no entry matches; its annotation kind "aligned.boundary" is the kind
   * OdpsIdentityProvider maps to a BucketBoundaryList id.
   */
  @Load(field = "boundaryMap", type = "aligned.boundary")
  protected BucketBoundaryList loadFromBoundaryMap(String key) {
    return boundaryMap.get(key);
  }

  public void setClusterKeys(List<Key> clusterKeys) {
    this.clusterKeys = clusterKeys;
  }

  public void setSortKeys(List<Key> sortKeys) {
    this.sortKeys = sortKeys;
  }

  public void setClusterType(ClusterType clusterType) {
    this.clusterType = clusterType;
  }

  public void setBuckets(List<Bucket> buckets) {
    this.buckets = buckets;
  }

  public void setPrunedRatio(double ratio) {
    this.prunedRatio = ratio;
  }

  public String getProjectName() {
    return projectName;
  }

  public String getTableName() {
    return tableName;
  }

  // other methods --------------------------
  public double getPrunedRatio() {
    return prunedRatio;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getPartSpecStr() {
    return partSpecStr;
  }

  public void setPartSpecStr(String partSpecStr) {
    this.partSpecStr = partSpecStr;
  }

  /**
   * Takes the bucket count, cluster and sort keys, hasher and buckets from fromSvr by reference;
   * pruned ratio and boundary map keep their current values.
   */
  public void update(ClusterModel fromSvr) {
    // A null server copy means there is no cluster meta: clean resets to NONE, and the model is
    // still marked loaded below.
    if (fromSvr == null) {
      clean();
    } else {
      // ensure that the loaded cluster meta matched with current cluster type in memory
      if (this.clusterType != fromSvr.clusterType) {
        LOG.info("Load Cluster Meta file fail: " + fromSvr.tableName + "." + fromSvr.getProjectName());
        return;
      }
      this.numberOfBuckets = fromSvr.numberOfBuckets;
      this.clusterKeys = fromSvr.clusterKeys;
      this.sortKeys = fromSvr.sortKeys;
      this.hasher = fromSvr.hasher;
      this.buckets = fromSvr.buckets;
    }
    hasLoaded = true;
  }

  /**
   * Resets to type NONE with -1 buckets, but leaves hasher and boundaryMap null instead of the
   * constructor's "default" and empty map.
   */
  private void clean() {
    clusterType = ClusterType.NONE;
    buckets = null;
    boundaryMap = null;
    clusterKeys = null;
    hasher = null;
    numberOfBuckets = -1;
    sortKeys = null;
  }

}
