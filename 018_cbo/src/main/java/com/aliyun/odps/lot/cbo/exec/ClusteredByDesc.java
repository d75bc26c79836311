/*
 * Describes how data is clustered: its hash or range type, bucket count, buckets with key ranges
 * and files, cluster and sort keys, and hasher. create builds it from compiler Cluster metadata.
 * The two transform methods derive new descriptors, either for a pruned subset of buckets,
 * recording the kept fraction as prunedRatio, or with key column indexes remapped. binarySearch
 * locates a key among range buckets through KeyRange.containsKey. compareValue orders values with
 * GLOBAL_MIN and GLOBAL_MAX below and above everything, and Boundary and KeyRange comparisons
 * build on it.
 */
package com.aliyun.odps.lot.cbo.exec;

import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Cluster.Bucket;
import com.aliyun.odps.compiler.meta.Cluster.ClusterType;
import com.aliyun.odps.compiler.meta.Cluster.Key;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusteredByDesc {

  static final transient Logger LOG = LoggerFactory.getLogger(ClusteredByDesc.class);

  /**
   * Built by the no-arg constructor, so it has type NONE, -1 buckets, null lists, ratio 1.0 and
   * hasher "default".
   */
  public static ClusteredByDesc EMPTY = new ClusteredByDesc();

  private ClusterType clusterType = ClusterType.NONE;
  /**
   * Stays -1 until set; for RANGE clustering the constructor replaces it with the bucket list
   * size.
   */
  private int numberOfBuckets = -1;
  private List<BucketInfo> buckets;
  private List<KeyInfo> clusterKeys;
  private List<KeyInfo> sortKeys;
  /**
   * Fraction of the original buckets kept by transform(List); 1.0 when nothing has been pruned.
   */
  private double prunedRatio = 1.0;
  private String hasher = "default";

  public String getHasher() {
    return hasher;
  }

  public List<BucketInfo> getBuckets() {
    return buckets;
  }

  public List<KeyInfo> getSortKeys() {
    return sortKeys;
  }

  public List<KeyInfo> getClusterKeys() {
    return clusterKeys;
  }

  public int getNumberOfBuckets() {
    return numberOfBuckets;
  }

  public ClusterType getClusterType() {
    return clusterType;
  }

  public double getPrunedRatio() {
    return prunedRatio;
  }

  private ClusteredByDesc() {
  }

  /**
   * Returns null for invalid metadata, so callers must check for it. Each source list is converted
   * element by element, and a null source list stays null.
   */
  public static ClusteredByDesc create(Cluster cluster) {
    if (!ClusterUtils.isValidCluster(cluster)) {
      return null;
    }

    List<BucketInfo> bucketInfos = null;
    if (cluster.getBuckets() != null) {
      bucketInfos =
          cluster.getBuckets().stream().map(b -> BucketInfo.create(b)).collect(Collectors.toList());
    }
    List<KeyInfo> clusterKeys = null;
    if (cluster.getClusterKeys() != null) {
      clusterKeys = cluster.getClusterKeys().stream().map(k -> KeyInfo.create(k))
          .collect(Collectors.toList());
    }
    List<KeyInfo> sortKeys = null;
    if (cluster.getSortKeys() != null) {
      sortKeys =
          cluster.getSortKeys().stream().map(k -> KeyInfo.create(k)).collect(Collectors.toList());
    }
    return new ClusteredByDesc(cluster.getClusterType(), cluster.getNumberOfBuckets(), bucketInfos,
        clusterKeys, sortKeys, 1.0, cluster.getHasher());
  }

  private ClusteredByDesc(ClusterType clusterType, int numberOfBuckets, List<BucketInfo> buckets,
                          List<KeyInfo> clusterKeys, List<KeyInfo> sortKeys, double prunedRatio,
                          String hasher) {
    this.clusterType = clusterType;
    this.numberOfBuckets = numberOfBuckets;
    this.prunedRatio = prunedRatio;
    this.buckets = buckets;
    // For range clustering the bucket list is authoritative; a declared count of 4 with 3 bucket
    // infos becomes 3.
    if (clusterType == ClusterType.RANGE && this.buckets != null) {
      this.numberOfBuckets = this.buckets.size();
    }

    this.clusterKeys = clusterKeys;
    this.sortKeys = sortKeys;
    this.hasher = hasher;
  }

  /**
   * Replaces the buckets and keeps the keys. The ratio is the kept count over the current count,
   * so 3 of 12 gives 0.25, and the * 1.0 forces floating division. buckets must be non-null.
   */
  public ClusteredByDesc
  transform(List<BucketInfo> others) {
    assert ((clusterType == ClusterType.RANGE || clusterType == ClusterType.HASH) && others != null);
    return new ClusteredByDesc(clusterType, others.size(), others,
        clusterKeys, sortKeys, others.size() * 1.0 / buckets.size(), hasher);
  }

  /**
   * Rewrites key column indexes through map while keeping buckets and ratio. Cluster keys must be
   * non-null; sort keys are mapped only when present.
   */
  public ClusteredByDesc transform(Map<Integer, Integer> map) {
    assert (clusterType == ClusterType.RANGE || clusterType == ClusterType.HASH);

    List<KeyInfo> newClusterKeys = mapKeys(clusterKeys, map);
    List<KeyInfo> newSortKeys = sortKeys == null ? null : mapKeys(sortKeys, map);

    return new ClusteredByDesc(clusterType, numberOfBuckets, buckets,
        newClusterKeys, newSortKeys, prunedRatio, hasher);
  }

  private List<KeyInfo> mapKeys(List<KeyInfo> keys, Map<Integer, Integer> map) {
    List<KeyInfo> newClusterKeys = Lists.newArrayList();
    for (KeyInfo k : keys) {
      // map.get is unboxed to int, so every key column needs an entry or a NullPointerException
      // follows.
      newClusterKeys.add(new KeyInfo(map.get(k.getColumnIndex()), k.getAsc()));
    }
    return newClusterKeys;
  }

  /**
   * Searches buckets [start, end) for the bucket whose range contains the key.
   * @param key key values in cluster key order
   * @return index of the containing bucket, or (-(insertion point) - 1) if none contains it
   */
  public int binarySearch(int start, int end, List<Object> key) {
    // min and max are inclusive bounds within [start, end). The search relies on those buckets
    // being ordered by range, and a positive containsKey result means the key lies left of mid, so
    // the upper half is dropped.
    int min = start, max = end - 1;
    int mid;
    while (true) {
      mid = (min + max) / 2;
      KeyRange range = buckets.get(mid).getRange();
      int ret = range.containsKey(key, clusterKeys);
      if (ret == 0) {
        break;
      }
      if (ret > 0) {
        max = mid - 1;
      } else {
        min = mid + 1;
      }
      if (min > max) {
        break;
      }
    }
    // When the window empties, min is the insertion point. For example, with buckets [0, 10) and
    // [10, 20) and key 25, min goes 0→1→2 past max 1, giving -3.
    if (min > max) {
      return -min -1;
    }
    return mid;
  }

  /**
   * Orders ranges by lower key, putting an inclusive lower ahead of an exclusive one at the same
   * key; upper keys are ignored.
   */
  public static class KeyRangeComparator implements Comparator<KeyRange>, Serializable {
    List<KeyInfo> orders;

    public KeyRangeComparator(List<KeyInfo> orders) {
      this.orders = orders;
    }

    @Override
    public int compare(KeyRange k1, KeyRange k2) {
      int l = KeyRange.compareKey(k1.lowerKey, k2.lowerKey, orders);
      if (l != 0) {
        return l;
      }

      if (k1.includeLower && !k2.includeLower) {
        return -1;
      } else if (!k1.includeLower && k2.includeLower) {
        return 1;
      } else {
        return 0;
      }
    }
  }


  public static class KeyRange {
    List<Object> lowerKey;
    List<Object> upperKey;
    /**
     * By default a range is half-open, [lower, upper).
     */
    boolean includeLower = true;
    boolean includeUpper = false;
    /**
     * contains treats this instance, by identity, as contained in any range.
     */
    public final static KeyRange EMPTY =
        new KeyRange(new ArrayList<>(), new ArrayList<>(), false, false);

    public List<Object> getLower() {
      return lowerKey;
    }

    public List<Object> getUpper() {
      return upperKey;
    }


    public boolean includeLower() {
      return includeLower;
    }

    public boolean includeUpper() {
      return includeUpper;
    }

    public KeyRange(List<Object> lowerKey, List<Object> upperKey,
                    boolean includeLower, boolean includeUpper) {
      this.lowerKey = lowerKey;
      this.upperKey = upperKey;
      this.includeLower = includeLower;
      this.includeUpper = includeUpper;
    }

    /**
     * @return 0 key in range
     *         >0 in left
     *         <0 in right
     */
    public int containsKey(List<Object> key, List<KeyInfo> orders) {
      List<Object> lowerBound = lowerKey;
      List<Object> upperBound = upperKey;
      // A key shorter than the bounds is tested against bound prefixes of its length. For example,
      // key (2) against [(1, 5), (3, 0)) gives l < 0 and r > 0, so it is inside.
      if (key.size() < lowerBound.size()) {
        lowerBound = lowerKey.subList(0, key.size());
        upperBound = upperKey.subList(0, key.size());
      }
      // lowerBound < key ? (>0/0/<0)
      int l = compareKey(lowerBound, key, orders);
      // upperBound < key ? (>0/0/<0)
      int r = compareKey(upperBound, key, orders);

      if (l > 0) {
        return 1;
      } else if (l == 0) {
        // A key equal to the lower bound is inside only if that end is inclusive; otherwise it
        // counts as left of the range.
        return includeLower ? 0 : 1;
      } else {
        if (r < 0) {
          return -1;
        } else if (r == 0) {
          // Likewise, a key equal to an exclusive upper bound counts as right of the range.
          return includeUpper ? 0 : -1;
        } else {
          return 0;
        }
      }
    }

    /**
     * Compares lexicographically: the first differing column decides, with the sign flipped for
     * descending columns. With orders (asc, desc), (1, 5) against (1, 7) gives -1, which is
     * flipped to 1.
     */
    public static int compareKey(List<Object> k1, List<Object> k2,
                                 List<KeyInfo> orders) {
      assert (k1.size() == k2.size() && k1.size() == orders.size());
      for (int i = 0; i < k1.size(); i++) {
        int r = compareValue(k1.get(i), k2.get(i));
        if (r != 0) {
          return orders.get(i).getAsc() ? r : -r;
        }
      }
      return 0;
    }

    /**
     * if k1 contains k2
     */
    public static boolean contains(KeyRange k1, KeyRange k2, List<KeyInfo> keyInfos) {
      if (k2 == EMPTY) {
        return true;
      }
      int cmp1 = compareKey(k1.getLower(), k2.getLower(), keyInfos);
      int cmp2 = compareKey(k1.getUpper(), k2.getUpper(), keyInfos);
      if (cmp1 > 0) {
        return false;
      } else if (cmp1 == 0 && !k1.includeLower && k2.includeLower) {
        return false;
      } else if (cmp2 < 0) {
        return false;
      } else if (cmp2 == 0 && !k1.includeUpper && k2.includeUpper) {
        return false;
      }
      return true;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || !(obj instanceof KeyRange)) {
        return false;
      }
      KeyRange other = (KeyRange) obj;
      // Unlike Boundary.equals, both inclusion flags take part.
      return lowerKey.equals(other.lowerKey) &&
          upperKey.equals(other.upperKey) &&
          includeLower == other.includeLower &&
          includeUpper == other.includeUpper;
    }

    @Override
    public int hashCode() {
      return Objects.hash(lowerKey, upperKey, includeLower, includeUpper);
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      if (includeLower) {
        builder.append('[');
      } else {
        builder.append('(');
      }
      // Prints the lower columns, then " : ", then the upper columns; for example [1, 2 : 3, 4).
      for (int i = 0; i < lowerKey.size(); i++) {
        builder.append(lowerKey.get(i));
        if (i != lowerKey.size() - 1) {
          builder.append(", ");
        } else {
          builder.append(" : ");
        }
      }
      for (int i = 0; i < upperKey.size(); i++) {
        builder.append(upperKey.get(i));
        if (i != upperKey.size() - 1) {
          builder.append(", ");
        }
      }
      if (includeUpper) {
        builder.append(']');
      } else {
        builder.append(')');
      }
      return builder.toString();
    }
  }

  /**
   * Pairs a bucket's index id and key range with its file paths; the range may be null, as create
   * shows.
   */
  public static class BucketInfo {
    private int indexId;
    private KeyRange range;
    private List<String> filePaths;

    public BucketInfo(int indexId, KeyRange range, List<String> filePaths) {
      this.indexId = indexId;
      this.range = range;
      this.filePaths = filePaths;
    }

    public int getIndexId() {
      return indexId;
    }

    public List<Object> getLowerKey() {
      return range.lowerKey;
    }

    public List<Object> getUpperKey() {
      return range.upperKey;
    }

    public boolean getIncludeLower() {
      return range.includeLower;
    }

    public boolean getIncludeUpper() {
      return range.includeUpper;
    }

    public KeyRange getRange() {
      return range;
    }

    public List<String> getFilePaths() {
      return filePaths;
    }

    public static BucketInfo create(Bucket bucket) {
      KeyRange range = null;
      // A range is built only when both bounds are present; otherwise range stays null.
      if (bucket.getLower() != null && bucket.getUpper() != null) {
        range = new KeyRange(bucket.getLower(), bucket.getUpper(),
            bucket.isLowerInclusive(), bucket.isUpperInclusive());
      }
      return new BucketInfo(bucket.getIndexId(), range, bucket.getFiles());
    }
  }

  /**
   * Position of a key column and whether it sorts ascending, as used by compareKey.
   */
  public static class KeyInfo implements Serializable {
    private int columnIndex = -1;
    private boolean asc = true;

    public KeyInfo(int index, boolean keyAsc) {
      columnIndex = index;
      asc = keyAsc;
    }

    public int getColumnIndex() {
      return columnIndex;
    }

    public boolean getAsc() {
      return asc;
    }

    public static KeyInfo create(Key key) {
      return new KeyInfo(key.getColumnIndex(), key.getAsc());
    }
  }

  /**
   * Sentinels that compareValue recognises by reference rather than by string content.
   */
  public static final Comparable GLOBAL_MIN = "Min";
  public static final Comparable GLOBAL_MAX = "Max";

  /**
   * Sentinels are checked first by identity, then nulls, then natural order, so
   * compareValue(GLOBAL_MIN, null) is -1 and compareValue(null, 5) is -1. A non-Comparable k1
   * throws ClassCastException.
   */
  public static int compareValue(Object k1, Object k2) {
    if (k1 == GLOBAL_MIN) {
      return k2 == GLOBAL_MIN ? 0 : -1;
    }
    if (k1 == GLOBAL_MAX) {
      return k2 == GLOBAL_MAX ? 0 : 1;
    }
    if (k2 == GLOBAL_MIN) {
      return 1;
    }
    if (k2 == GLOBAL_MAX) {
      return -1;
    }

    if (k1 == null) {
      return k2 == null ? 0 : -1;
    } else if (k2 == null) {
      return 1;
    }

    return ((Comparable) k1).compareTo(k2);
  }

  /**
   * Compares two bound values; on equal values with different inclusiveness,
   * the ordering depends on whether they are lower or upper bounds.
   */
  public static int compare(Object k1, Object k2, boolean k1Included,
                            boolean k2Included, boolean isLower) {
    // On equal values, an inclusive lower bound sorts first because it admits more, so [5 comes
    // before (5; for upper bounds the exclusive end sorts first, so 5) comes before 5].
    int res = compareValue(k1, k2);
    if (res == 0 && k1Included != k2Included) {
      if (isLower) {
        res = k1Included ? -1 : 1;
      } else {
        res = k2Included ? -1 : 1;
      }
    }
    return res;
  }
}
