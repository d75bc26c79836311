/*
 * Describes how a table or partition is clustered: its type (hash, range or none), the bucket
 * count, buckets with key ranges and file paths, cluster and sort keys given as column indexes
 * with a direction, and a hasher name. Three factories build it: from a protobuf description with
 * every field filled, from storage parameters with only the type set, or from a Table plus storage
 * descriptor with keys resolved against the schema. The getters for keys, buckets, count and
 * hasher load lazily, once. When the type is not NONE and an online MetaManagerContext is set, the
 * load finds the table or partition location and copies fields from a ClusterDesc fetched through
 * the meta client. updateMetaManagerContext therefore has to run before the first getter to have
 * any effect.
 */
package com.aliyun.odps.meta.model;

import alsario.odps.ExpressionProtos;
import alsario.odps.pot.Clusterdescription;

import com.aliyun.odps.PerformanceDuration;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Order;
import com.aliyun.odps.lot.cbo.hasher.TypeHasher;
import com.aliyun.odps.meta.exception.MetaException;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClusterDesc implements Cluster {
  private static final transient Log LOG = LogFactory.getLog(ClusterDesc.class);

  /**
   * Shared instance that create(Table, ...) returns for unclustered data; calling a setter on it
   * changes it for every holder.
   */
  public static final ClusterDesc NONE_CLUSTER = new ClusterDesc();

  /**
   * These transient fields only locate the table or partition when loading.
   */
  private transient String projectName;
  private transient String tableName;
  private transient com.aliyun.odps.PartitionSpec spec;
  /**
   * Without this context, or while it is offline, loading keeps whatever values the factory set.
   */
  transient MetaManagerContext metaManagerContext;

  private ClusterType type = ClusterType.NONE;
  /**
   * Stays -1 until a factory or a load sets it.
   */
  private int numberOfBuckets = -1;

  private List<BucketDesc> buckets;

  /**
   * Refers to a column by its position in the table schema's column list, together with its sort
   * direction.
   */
  public static class KeyDesc implements Cluster.Key {
    private int columnIndex;
    private boolean asc;

    public KeyDesc(int columnIndex, boolean asc) {
      this.columnIndex = columnIndex;
      this.asc = asc;
    }

    @Override
    public int getColumnIndex() {
      return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
      this.columnIndex = columnIndex;
    }

    @Override
    public boolean getAsc() {
      return asc;
    }

    public void setAsc(boolean asc) {
      this.asc = asc;
    }
  }


  private List<KeyDesc> sortKeys;
  private List<KeyDesc> clusterKeys;

  /**
   * Set at the end of a load attempt even when nothing was fetched. If the load throws, it stays
   * false and the next getter tries again.
   */
  private boolean isLoaded = false;


  /**
   * Describes one bucket. The key bounds and inclusivity flags are null when the source gave no
   * boundary, and a null element inside a key list stands for a null column value.
   */
  public static class BucketDesc implements Cluster.Bucket {
    private int indexId;
    private List<Object> lowerKey;
    private List<Object> upperKey;
    private Boolean includeLower;
    private Boolean includeUpper;
    private List<String> filePaths;


    public BucketDesc(int indexId, List<Object> lowerKey, List<Object> upperKey, Boolean includeLower,
                      Boolean includeUpper, List<String> filePaths) {
      this.indexId = indexId;
      this.lowerKey = lowerKey;
      this.upperKey = upperKey;
      this.includeLower = includeLower;
      this.includeUpper = includeUpper;
      this.filePaths = filePaths;
    }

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
  }

  /**
   * Stays "default" unless the protobuf carries a hasher, the Table factory picks one, or a load
   * copies one in.
   */
  private String hasher = "default";

  @Override
  public ClusterType getClusterType() {
    return type;
  }


  /**
   * A plain table is located through its read location; a partitioned one is located through the
   * partition named by spec. Either lookup throws MetaException when the target is absent.
   */
  private void loadClusterDesc() {
    if (type != ClusterType.NONE && metaManagerContext != null && !metaManagerContext.isOffLine()) {
      String location = null;
      if (spec == null) {
        // 普通表
        Table tbl = metaManagerContext.getTable(projectName, tableName);
        if (tbl == null) {
          throw new MetaException(String.format("No table %s.%s", projectName, tableName));
        }
        location = tbl.getLocation4Read();
      } else {
        com.aliyun.odps.compiler.meta.Partition part = metaManagerContext.getTable(projectName, tableName).getPartition(spec);
        if (part == null) {
          throw new MetaException(String.format("No partition %s.%s/%s", projectName, tableName, spec));
        }
        location = part.getLocation4Read();
      }
      LOG.info("location: " + location);
      // Only buckets, keys, count and hasher are copied; this object keeps its own type.
      ClusterDesc clusterDesc = metaManagerContext.getMetaClient().getClusterDesc(projectName, tableName, spec, location);
      this.buckets = clusterDesc.buckets;
      this.sortKeys = clusterDesc.sortKeys;
      this.clusterKeys = clusterDesc.clusterKeys;
      this.numberOfBuckets = clusterDesc.numberOfBuckets;
      this.hasher = clusterDesc.hasher;
    }
    isLoaded = true;
  }


  private void load() {
    // The try-with-resources block measures how long the load takes and reports it through LOG.
    try (PerformanceDuration duration = new PerformanceDuration("ClusterDesc.load", LOG)) {
      loadClusterDesc();
    }
  }

  public void updateMetaManagerContext(MetaManagerContext metaManagerContext) {
    this.metaManagerContext = metaManagerContext;
  }


  @Override
  public List<Key> getClusterKeys() {
    if (!isLoaded) {
      load();
    }
    if (clusterKeys != null) {
      // Each call returns a new list, so adding or removing items does not touch the stored list,
      // but the KeyDesc elements are shared. Returns null, not an empty list, when no keys exist.
      return clusterKeys.stream().collect(Collectors.toList());
    }
    return null;
  }

  @Override
  public List<Key> getSortKeys() {
    if (!isLoaded) {
      load();
    }
    if (sortKeys != null) {
      return sortKeys.stream().collect(Collectors.toList());
    }
    return null;
  }

  @Override
  public int getNumberOfBuckets() {
    if (!isLoaded) {
      load();
    }
    return numberOfBuckets;
  }

  @Override
  public List<Bucket> getBuckets() {
    if (!isLoaded) {
      load();
    }
    if (buckets != null) {
      return buckets.stream().collect(Collectors.toList());
    }
    return null;
  }

  @Override
  public String getHasher() {
    if (!isLoaded) {
      load();
    }
    return hasher;
  }

  @Override
  public BucketBoundaryList getAlignedBucketBoundary(int numKeys, long tuplesPerBucket, List<Integer> bucketIds) {
    // Always returns null in this class.
    return null;
  }

  public void setType(ClusterType type) {
    this.type = type;
  }

  public void setNumberOfBuckets(int numberOfBuckets) {
    this.numberOfBuckets = numberOfBuckets;
  }

  public void setBuckets(List<BucketDesc> buckets) {
    this.buckets = buckets;
  }

  public void setClusterKeys(List<KeyDesc> clusterKeys) {
    this.clusterKeys = clusterKeys;
  }


  public void setHasher(String hasher) {
    this.hasher = hasher;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public void setSortKeys(List<KeyDesc> sortKeys) {
    this.sortKeys = sortKeys;
  }

  /**
   * numberOfBuckets is assigned before the type switch, so a NONE result still carries the proto's
   * count but has no buckets or keys. The returned object is not marked loaded, so an online
   * context set later would replace these fields on first access.
   */
  public static ClusterDesc create(Clusterdescription.ClusterDesc clusterProto) {
    ClusterDesc cluster = new ClusterDesc();
    cluster.numberOfBuckets = clusterProto.getNumberOfCluster();

    switch (clusterProto.getClusterType()) {
      case HASH:
        cluster.setType(ClusterType.HASH);
        break;
      case RANGE:
        cluster.setType(ClusterType.RANGE);
        break;
      default:
        cluster.setType(ClusterType.NONE);
        return cluster;
    }
    List<BucketDesc> buckets = Lists.newArrayList();
    for(Clusterdescription.ClusterInfo clusterInfo: clusterProto.getClusterInfosList()) {
      List<Object> lowerKey = null;
      List<Object> upperKey = null;
      Boolean includeLowerKey = null;
      Boolean includeUpperKey = null;

      // Lower and upper keys are converted element by element in the same order as the proto
      // lists.
      if (clusterInfo.hasBoundary()) {
        lowerKey = new ArrayList<>();
        upperKey = new ArrayList<>();
        Clusterdescription.ClusterBoundary boundary = clusterInfo.getBoundary();
        for (Clusterdescription.ColumnValue value : boundary.getLowerKeyList()) {
          if (value.hasNullValue()) {
            lowerKey.add(null);
          } else {
            lowerKey.add(convertConstant(value.getConstantValue()));
          }
        }
        for (Clusterdescription.ColumnValue value : clusterInfo.getBoundary().getUpperKeyList()) {
          if (value.hasNullValue()) {
            upperKey.add(null);
          } else {
            upperKey.add(convertConstant(value.getConstantValue()));
          }
        }
        includeLowerKey = boundary.getIncludeLowerKey();
        includeUpperKey = boundary.getIncludeUpperKey();
      }
      BucketDesc bucketInfo = new BucketDesc(clusterInfo.getIndex(), lowerKey, upperKey, includeLowerKey, includeUpperKey, clusterInfo.getFilePathsList());
      buckets.add(bucketInfo);
    }
    cluster.setBuckets(buckets);

    // Assigns the same count that was already set before the switch.
    cluster.setNumberOfBuckets(clusterProto.getNumberOfCluster());

    // When the proto lists no sort keys or cluster keys, those fields stay null and the getters
    // return null.
    if (clusterProto.getSortKeysCount() > 0) {
      List<KeyDesc> sortKeys = Lists.newArrayList();
      for (int i = 0; i < clusterProto.getSortKeysCount(); ++i) {
        sortKeys.add(new KeyDesc(clusterProto.getSortKeys(i).getColumnIndex(), clusterProto.getSortKeys(i).getAsc()));
      }
      cluster.setSortKeys(sortKeys);
    }

    if (clusterProto.getClusterKeysCount() > 0) {
      List<KeyDesc> clusterKeys = Lists.newArrayList();
      for (int i = 0; i < clusterProto.getClusterKeysCount(); ++i) {
        clusterKeys.add(new KeyDesc(clusterProto.getClusterKeys(i).getColumnIndex(), clusterProto.getClusterKeys(i).getAsc()));
      }
      cluster.setClusterKeys(clusterKeys);
    }

    if (clusterProto.hasHasher()) {
      cluster.hasher = clusterProto.getHasher();
    }


    return cluster;
  }

  /**
   * Reads only the "odps.cluster.type" parameter. Null parameters leave the field default NONE,
   * and any unrecognised value also gives NONE. Buckets, keys and count are left for the lazy
   * load. Unlike the Table variant, this always returns a new instance.
   */
  public static ClusterDesc create(String projectName, String tableName,
                                   String partSpecStr, StorageDescriptor sd) {
    ClusterDesc cluster = new ClusterDesc();
    cluster.projectName = projectName;
    cluster.tableName = tableName;
    if (partSpecStr != null) {
      cluster.spec = PartitionSpec.create(partSpecStr);
    }
    if (sd.parameters != null) {
      String clusterType = sd.parameters.getOrDefault(BUCKET_TYPE_PROPERTY, "");
      switch (clusterType) {
        case BUCKET_TYPE_HASH:
          cluster.setType(ClusterType.HASH);
          break;
        case BUCKET_TYPE_RANGE:
          cluster.setType(ClusterType.RANGE);
          break;
        default:
          cluster.setType(ClusterType.NONE);
          break;
      }
    }

    return cluster;
  }


  /**
   * Returns the shared NONE_CLUSTER when the type resolves to NONE, which includes the case of
   * null parameters. Otherwise it fills the count, hasher and keys from the descriptor and schema.
   */
  public static ClusterDesc create(Table table, com.aliyun.odps.PartitionSpec partitionSpec, com.aliyun.odps.compiler.meta.StorageDescriptor sd) {
    ClusterDesc cluster = new ClusterDesc();
    cluster.projectName = table.projectName;
    cluster.tableName = table.tableName;
    if (partitionSpec != null) {
      cluster.spec = PartitionSpec.create(partitionSpec);
    }
    if (sd.getParameters() != null) {
      String clusterType = sd.getParameters().getOrDefault(BUCKET_TYPE_PROPERTY, "");
      switch (clusterType) {
      case BUCKET_TYPE_HASH:
        cluster.setType(ClusterType.HASH);
        break;
      case BUCKET_TYPE_RANGE:
        cluster.setType(ClusterType.RANGE);
        break;
      default:
        cluster.setType(ClusterType.NONE);
        break;
      }
    }

    if (cluster.getClusterType() == ClusterType.NONE) {
      return NONE_CLUSTER;
    }

    cluster.numberOfBuckets = sd.getBucketCount();
    Properties p = new Properties();
    Map<String, String> params = sd.getParameters();
    if (params != null) {
      p.putAll(params);
    }
    // Falls back to TypeHasher's default version when "odps.cluster.hasher" is absent.
    String hasher = TypeHasher.getDefaultVersion();
    if (p.getProperty(BUCKET_HASHER_PROPERTY) != null) {
      hasher = p.getProperty(BUCKET_HASHER_PROPERTY);
    }
    cluster.hasher = hasher;

    TableSchema tableSchema = table.getSchema();
    List<com.aliyun.odps.compiler.meta.Column> columns = tableSchema.getColumns();

    // Each bucket column name is matched to its index in the schema. Example: columns [a, b, c],
    // bucket columns [c, a] and orders [DESC, ASC] give keys (2, false) and (0, true).
    // nthClusterCol advances only on a match, so a name missing from the schema adds no key.
    List<String> bucketCols = sd.getBucketColumns();
    if (bucketCols != null) {
      List<Order.OrderType> clusterKeyOrders = sd.getBucketColumnOrders();

      // With no orders given, every cluster key is ascending.
      boolean noOrders = clusterKeyOrders == null || clusterKeyOrders.isEmpty();

      List<KeyDesc> distCols = Lists.newArrayList();

      // Checked only when JVM assertions are enabled.
      assert noOrders || clusterKeyOrders.size() == bucketCols.size();

      int nthClusterCol = 0;
      for (String col : bucketCols) {
        int i = 0;
        for (com.aliyun.odps.compiler.meta.Column c : columns) {
          if (col.equals(c.getName())) {

            boolean asc = noOrders || clusterKeyOrders.get(nthClusterCol) == Order.OrderType.ASC;
            distCols.add(new KeyDesc(i, asc));

            nthClusterCol++;
            break;
          }
          i++;
        }
      }
      cluster.clusterKeys = distCols;
    }

    // Sort keys resolve the same way: a column name missing from the schema is skipped, and a key
    // is ascending only when its order type is exactly ASC.
    List<Order> sortCols = sd.getSortColumns();
    if (sortCols != null) {
      List<KeyDesc> collationKeys = Lists.newArrayList();
      for (Order col : sortCols) {
        int i = 0;
        for (com.aliyun.odps.compiler.meta.Column c : columns) {
          if (c.getName().equals(col.getColumnName())) {
            collationKeys.add(new KeyDesc(i, Order.OrderType.ASC == col.getOrderType()));
            break;
          }
          i++;
        }
      }
      cluster.sortKeys = collationKeys;
    }
    return cluster;
  }


  private static final String BUCKET_TYPE_PROPERTY = "odps.cluster.type";

  private static final String BUCKET_TYPE_RANGE = "range";
  private static final String BUCKET_TYPE_HASH = "hash";

  private static final String BUCKET_HASHER_PROPERTY = "odps.cluster.hasher";



  /**
   * Checks the constant's fields in a fixed order and converts the first one present. Date and
   * datetime become long, decimal and interval year-month become BigDecimal, and an unhandled kind
   * is logged and then throws UnsupportedOperationException.
   */
  public static Object convertConstant(ExpressionProtos.Constant constant) {
    Object o;
    if (constant.hasBool()) {
      o = constant.getBool();
    } else if (constant.hasDatetime()) {
      o = Long.valueOf(constant.getDatetime()).longValue();
    } else if (constant.hasDate()) {
      o = Long.valueOf(constant.getDate()).longValue();
    } else if (constant.hasDecimal()) {
      o = new BigDecimal(constant.getDecimal());
    } else if (constant.hasDouble()) {
      o = constant.getDouble();
    } else if (constant.hasFloat()) {
      o = constant.getFloat();
    } else if (constant.hasInt()) {
      o = constant.getInt();
    } else if (constant.hasSmallInt()) {
      o = constant.getSmallInt();
    } else if (constant.hasBigInt() || constant.hasInteger()) {
      // When both fields are set, bigInt is used instead of integer.
      o = constant.hasBigInt() ? constant.getBigInt() : constant.getInteger();
    } else if (constant.hasTinyInt()) {
      o = constant.getTinyInt();
    } else if (constant.hasString()) {
      o = constant.getString();
    } else if (constant.hasChar()) {
      o = constant.getChar();
    } else if (constant.hasVarChar()) {
      o = constant.getVarChar();
    } else if (constant.hasBinary()) {
      o = constant.getBinary();
    } else if (constant.hasIntervalDayTime()) {
      // Converts to total nanoseconds: seconds 2 and nanos 5 give 2000000005.
      long seconds = constant.getIntervalDayTime().getSeconds();
      int nanos = constant.getIntervalDayTime().getNanos();
      o = new BigDecimal(seconds).scaleByPowerOfTen(9).add(new BigDecimal(nanos));
    } else if (constant.hasIntervalYearMonth()) {
      o = new BigDecimal(constant.getIntervalYearMonth());
    } else if (constant.hasTimestamp()) {
      // The millisecond value holds whole seconds only, and setNanos then supplies the fraction:
      // seconds 10 and nanos 500000000 give 10.5 s.
      Timestamp ts = new Timestamp(constant.getTimestamp().getSeconds() * 1000);
      ts.setNanos(constant.getTimestamp().getNanos());
      o = ts;
    } else {
      LOG.info("Scalar expression (type):" + constant + " unsupported");
      throw new java.lang.UnsupportedOperationException("Scalar expression (type):" + constant + " unsupported");
    }
    return o;
  }


}
