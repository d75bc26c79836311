/*
 * Wraps one ODPS table's metadata for the cost-based optimizer: column names and Calcite types,
 * partition columns, clustering, partitions and a size estimate. The column arrays are fixed at
 * construction, with an optional BIGINT _rid column at index 0, and partition columns are read as
 * the last numPartitionColumns fields. The meta Table is fetched lazily through getTableInternal
 * and cached, and partition lookups, cluster info and size estimates all go through it.
 * Storage-descriptor clustering is turned into column indexes by matching names against the field
 * list. That descriptor-derived description, the required distribution and collation, and
 * per-partition entities are each computed once and then kept on the instance.
 */
package com.aliyun.odps.lot.cbo.type;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.Order;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.lot.cbo.MetaManagerWrapper;
import com.aliyun.odps.lot.cbo.exec.ClusteredByDesc;
import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;
import com.aliyun.odps.lot.cbo.trait.RelRangeDistribution;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.exception.NoSuchObjectException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.model.ClusterModel;
import com.aliyun.odps.meta2.model.KeyModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OdpsTable extends OdpsEntity {

  private static final Log LOG = LogFactory.getLog(OdpsTable.class);

  /**
   * Column names in row order; when a _rid column was requested it sits at index 0, which shifts
   * every other column index by one.
   */
  final protected String[] fieldNames;
  final protected RelDataType[] dataTypes;
  final protected String     name;
  final protected String     project;

  /**
   * Count of partition columns, which are read as the last numPartitionColumns entries of
   * fieldNames and dataTypes.
   */
  private final int         numPartitionColumns;
  /**
   * Per-instance cache of partition entities keyed by the meta Partition, so hits depend on
   * Partition's equals and hashCode.
   */
  private Map<Partition, OdpsPartition> partitionMap = Maps.newHashMap();

  /**
   * -1 means no average row size has been set yet.
   */
  private double                        avgRowSize              = -1d;

  protected boolean isExternal = false;
  /**
   * Filled together, once, by recomputeRequiredTrait; a non-null requiredDistribution is what
   * marks both as computed.
   */
  protected RelDistribution requiredDistribution;
  protected RelCollation requiredCollation;

  // TODO 考虑改个合适名字
  // 只包含当前表中剩余的列索引
  private ImmutableBitSet referenceColumns = ImmutableBitSet.of();

  /**
   * Meta table, either passed in or fetched lazily by getTableInternal; it stays null until a
   * lookup succeeds.
   */
  private Table table;
  /**
   * Memoised result of createClusterBySd, built on first use by getClusteredByDescFromSd.
   */
  private ClusteredByDesc clusteredByDescFromSd = null;

  public static final String CACHE_HOT_TABLE = "cache";
  public static final String CACHE_EXPIRATION = "cache_expiration";
  public static final String CACHE_IN_MEMORY = "in_memory";
  public static final String CACHE_FILES = "cache_files";
  public static final String CACHE_STAT = "cache_stat";
  public static final String CACHE_VAR_NAME = "cache_variable_name";
  public static final String LIGHTNING_STORE_STORAGE_HANDLER =
      "com.aliyun.odps.LightningStoreStorageHandler";
  public static final String RID_COLUMN_NAME = "_rid";

  boolean hasRid = false;

  public OdpsTable(String project, String name, String[] fieldNames, RelDataType[] dataTypes,
                   int numPartitionColumns, Map<String, String> properties, StorageDescriptor sd,
                   Table table, String[] fieldIds, boolean addRid) {
    super(properties, sd);
    // Only the exact string TRUE under the EXTERNAL key marks the table as external; a null map
    // leaves it internal.
    if (properties != null && "TRUE".equals(properties.get("EXTERNAL"))) {
      isExternal = true;
    }
    final String[] newFieldNames;
    final RelDataType[] newDataTypes;
    // Prepends a BIGINT column named _rid, so fields [a, b] become [_rid, a, b] and the index of a
    // moves from 0 to 1.
    if (addRid) {
      newFieldNames = new String[fieldNames.length + 1];
      newFieldNames[0] = RID_COLUMN_NAME;
      for (int i = 0; i < fieldNames.length; ++i) {
        newFieldNames[i + 1] = fieldNames[i];
      }

      newDataTypes = new RelDataType[dataTypes.length + 1];
      newDataTypes[0] = OdpsRelDataTypeFactory.INSTANCE.createSqlType(SqlTypeName.BIGINT);
      for (int i = 0; i < dataTypes.length; ++i) {
        newDataTypes[i + 1] = dataTypes[i];
      }
    } else {
      // Copies the arrays so the caller's arrays are not shared with this table.
      newFieldNames = Arrays.copyOf(fieldNames, fieldNames.length);
      newDataTypes = Arrays.copyOf(dataTypes, dataTypes.length);
    }
    this.project = project;
    this.name = name;
    this.fieldNames = newFieldNames;
    this.dataTypes = newDataTypes;
    this.numPartitionColumns = numPartitionColumns;
    this.hasRid = addRid;
    this.table = table;
  }

  public OdpsTable(String project, String name, String[] fieldNames, RelDataType[] dataTypes,
                   int numPartitionColumns, Map<String, String> properties, StorageDescriptor sd) {
    // No meta table is supplied, so getTableInternal fetches it on first use, and no _rid column
    // is added.
    this(project, name, fieldNames, dataTypes, numPartitionColumns, properties, sd, null, null,
         false);
  }

  public List<String> getFieldNames() {
    // Builds a fresh list on each call, so callers may change it without touching the table's
    // columns.
    List<String> newFieldNames = new ArrayList<>();
    for (int i = 0; i < fieldNames.length; ++i) {
      newFieldNames.add(fieldNames[i]);
    }
    return newFieldNames;
  }

  public RelDataType[] getDataTypes() {
    return dataTypes;
  }

  /**
   * 当OdpsTable被当成Rel对象了，用到的trait应该放在requiredTrait里，而不是被SetOp/Join改写到
   * 自身的trait中
   */
  private void recomputeRequiredTrait() {
    // Runs only once: after requiredDistribution is set, later calls do nothing even if
    // requiredCollation was left null.
    if (requiredDistribution == null) {
      assert (requiredCollation == null);
      // The inherited recomputeTrait is expected to fill distribution and collation from the
      // descriptor-derived clustering, as the assert below checks.
      recomputeTrait(getClusteredByDescFromSd());
      assert(distribution != null);
      switch (distribution.getType()) {
        case RANGE_DISTRIBUTED:
          // A range distribution is rebuilt with the same collation and bucket count but with null
          // as the middle argument, instead of being reused as is.
          RelRangeDistribution rangeDistribution = (RelRangeDistribution)distribution;
          requiredDistribution = OdpsRelDistributions.range(
              rangeDistribution.getCollation(),
              null,
              rangeDistribution.getBucketNum());
          requiredCollation = collation;
          break;
        default:
          requiredCollation = collation;
          requiredDistribution = distribution;
      }
    }
  }

  /**
   * Indexes of the clustering columns taken from the storage descriptor, or an empty list when
   * there is no descriptor-derived description.
   */
  public List<Integer> getClusteringKeys() {
    List<Integer> keys = new ArrayList<>();
    ClusteredByDesc clusteredByDesc = getClusteredByDescFromSd();
    if (clusteredByDesc != null) {
      keys = keyToIndexes(clusteredByDesc.getClusterKeys());
    }
    return keys;
  }

  public RelDistribution getRequiredDistribution() {
    // Computed on first request from the storage descriptor; this getter and getRequiredCollation
    // share one computation.
    if (requiredDistribution == null) {
      recomputeRequiredTrait();
    }
    return requiredDistribution;
  }

  public RelCollation getRequiredCollation() {
    if (requiredCollation == null) {
      recomputeRequiredTrait();
    }
    return requiredCollation;
  }

  /**
   * Pairs names and types by index, so both arrays must have the same length; a _rid column, when
   * present, comes first.
   */
  public RelDataType getRowType(RelDataTypeFactory typeFactory) {
    RelDataTypeFactory.FieldInfoBuilder builder = typeFactory.builder();
    for (int i = 0; i < fieldNames.length; ++i) {
      builder.add(fieldNames[i], dataTypes[i]);
    }
    return builder.build();
  }

  /**
   * 返回指定列的在表中的索引.
   *
   * @param name: 字段名
   * @return 如果存在，返回第一个名为name的字段索引; 否则返回-1
   */
  public int indexOfField(String name) {
    return ArrayUtils.indexOf(fieldNames, name);
  }

  public int numColumns() {
    return fieldNames.length;
  }

  public String getFieldName(int idx) {
    return fieldNames[idx];
  }

  public RelDataType getDataType(int idx) {
    return dataTypes[idx];
  }

  public String getName() {
    return name;
  }

  public String getProject() {
    return project;
  }

  public boolean isExternal() {
    return isExternal;
  }

  public boolean isPartitioned() {
    return numPartitionColumns > 0;
  }

  /**
   * Returns null when the meta manager has no such table; otherwise data columns come first and
   * partition columns last, so columns [a, b] with partition ds give fields [a, b, ds] and one
   * partition column.
   */
  public static OdpsTable fetch(String project, String name) throws MetaException {
    Table t =  getTableFromMetaManager(project, name);
    if (t == null) {
      return null;
    }
    int index = 0;
    int rowSize = t.getSchema().getColumns().size() + t.getSchema().getPartitionColumns().size();
    String[] fieldNames = new String[rowSize];
    RelDataType[] dataTypes = new RelDataType[rowSize];

    RelDataTypeFactory factory = OdpsRelDataTypeFactory.INSTANCE;
    for (Column column : t.getSchema().getColumns()) {
      fieldNames[index] = column.getName();
      dataTypes[index] = TypeUtil.getRelDataType(factory, column.getType());
      ++index;
    }
    for (Column column : t.getSchema().getPartitionColumns()) {
      fieldNames[index] = column.getName();
      dataTypes[index] = TypeUtil.getRelDataType(factory, column.getType());
      ++index;
    }

    // Only the cache table parameter is carried over as a property; without it the properties map
    // is null.
    Map<String, String> tblProps = null;
    String ht = t.getParameters().get(CACHE_HOT_TABLE);
    if (ht != null) {
      tblProps = new LinkedHashMap<>();
      tblProps.put(CACHE_HOT_TABLE, ht);
    }

    // Neither the fetched Table nor a storage descriptor is kept, so the new instance fetches the
    // table again through getTableInternal when needed.
    return new OdpsTable(project, name, fieldNames, dataTypes,
                         t.getSchema().getPartitionColumns().size(), tblProps, null);
  }

  public String getNormalizedName() {
    return project + "." + name;
  }

  public int numPartitionColumns() {
    return numPartitionColumns;
  }

  public List<String> getPartitionColumnNames() {
    // Takes the tail of the field list: with five fields and two partition columns this copies
    // indexes 3 and 4.
    return Arrays.asList(
        Arrays.copyOfRange(fieldNames, fieldNames.length - numPartitionColumns, fieldNames.length));
  }

  public List<RelDataType> getPartitionColumnTypes() {
    return Arrays.asList(
        Arrays.copyOfRange(dataTypes, fieldNames.length - numPartitionColumns, fieldNames.length));
  }

  /**
   * Static timer shared by every instance and by all the list-returning partition lookups.
   */
  private static MetaTimer<List<Partition>> getPartitionsTimer = new MetaTimer<>();

  public List<Partition> getPartitionsByRange(String min, String max) throws MetaException {
    Table tbl = getTableInternal();
    if (tbl == null) {
      throw new NoSuchObjectException("No such table " + project + "." + name);
    }
    // Copies the returned iterable into a list inside the timed call.
    return getPartitionsTimer.watch(() -> Lists.newArrayList(tbl.getPartitionsByRange(min, max)));
  }

  public List<Partition> getPartitions() throws MetaException {
    Table tbl = getTableInternal();
    if (tbl == null) {
      throw new NoSuchObjectException("No such table " + project + "." + name);
    }
    return getPartitionsTimer.watch(() -> Lists.newArrayList(tbl.getPartitions()));
  }

  public List<Partition> getPartitions(List<PartitionSpec> partSpecs) throws MetaException {
    return getPartitions(partSpecs, false);
  }

  public List<Partition> getPartitions(List<PartitionSpec> partSpecs, boolean is4read) throws MetaException {
    // A null or empty spec list returns an empty list before the table is looked up, so no
    // NoSuchObjectException is thrown in that case.
    if (partSpecs == null || partSpecs.isEmpty()) {
      return ImmutableList.of();
    }

    Table tbl = getTableInternal();
    if (tbl == null) {
      throw new NoSuchObjectException("No such table " + project + "." + name);
    }

    // Each spec is turned into its partition-name string, the form the by-name lookups take.
    List<String> partNames =
        partSpecs.stream().map(spec -> PartitionUtils.getPartSpecStr(spec)).collect(
            Collectors.toList());
    // The flag only chooses getPartitions4ReadByNames over getPartitionsByNames; both calls are
    // timed by the same static timer.
    if (is4read) {
      return getPartitionsTimer.watch(
          () -> Lists.newArrayList(tbl.getPartitions4ReadByNames(partNames)));
    } else {
      return getPartitionsTimer.watch(() -> Lists.newArrayList(tbl.getPartitionsByNames(partNames)));
    }
  }

  private static MetaTimer<Partition> getPartitionTimer = new MetaTimer<>();

  public Partition getPartition(PartitionSpec spec) throws MetaException {
    final Table tbl = getTableInternal();
    if (tbl == null) {
      throw new NoSuchObjectException("No such table " + project + "." + name);
    }
    return getPartitionTimer.watch(() -> tbl.getPartition(spec));
  }

  public boolean isMemory() {
    return false;
  }

  public OdpsPartition getPartitionEntity(Partition p) {
    // Creates the entity from this table's properties and the partition's own storage descriptor
    // on the first request, then returns the cached one.
    OdpsPartition partitionEntity = partitionMap.get(p);
    if (partitionEntity == null) {
      partitionEntity = OdpsPartition.create(properties, p, p.getStorageDescriptor());
      partitionMap.put(p, partitionEntity);
    }
    return partitionEntity;
  }

  /**
   * Storage-descriptor parameter keys and values read by createClusterBySd to set the cluster type
   * and hasher.
   */
  public static final String BUCKET_TYPE_PROPERTY = "odps.cluster.type";
  public static final String BUCKET_HASHER_PROPERTY = "odps.cluster.hasher";
  public static final String BUCKET_TYPE_RANGE = "range";
  public static final String BUCKET_TYPE_HASH = "hash";

  private ClusteredByDesc createClusterBySd(StorageDescriptor sd) {
    // A null descriptor yields ClusteredByDesc.EMPTY.
    if (sd != null) {

      ClusterModel clusterModel = new ClusterModel();

      clusterModel.setNumberOfBuckets(sd.getBucketCount());

      // cluster type and hasher from storage descriptor
      Properties p = new Properties();
      Map<String, String> params = sd.getParameters();
      if (params != null) {
        p.putAll(params);
      }

      // Any value other than range or hash leaves the cluster type unset.
      if (BUCKET_TYPE_RANGE.equals(p.getProperty(BUCKET_TYPE_PROPERTY))) {
        clusterModel.setClusterType(Cluster.ClusterType.RANGE);
      } else if (BUCKET_TYPE_HASH.equals(p.getProperty(BUCKET_TYPE_PROPERTY))) {
        clusterModel.setClusterType(Cluster.ClusterType.HASH);
      }

      if (p.getProperty(BUCKET_HASHER_PROPERTY) != null) {
        clusterModel.setHasher(p.getProperty(BUCKET_HASHER_PROPERTY));
      }

      // cluster cols from sd
      List<String> bucketCols = sd.getBucketColumns();
      List<Cluster.Key> distCols = Lists.newArrayList();
      List<Order.OrderType> clusterOrderTypes = sd.getBucketColumnOrders();
      // Without bucket orders every bucket column is taken as ascending.
      boolean noClusterOrders = clusterOrderTypes == null || clusterOrderTypes.isEmpty();
      if (bucketCols != null) {
        // nthBucket counts only matched columns, so orders are indexed by match: fields [_rid, a,
        // x, y], bucket columns [x, y] and orders [DESC, ASC] give keys (2, descending) and (3,
        // ascending).
        int nthBucket = 0;
        for (String col : bucketCols) {
          // Names are matched against getFieldNames, so stored indexes include the _rid offset; a
          // bucket column with no matching field is skipped.
          for (Ord<String> ord : Ord.zip(getFieldNames())) {
            String colName = ord.e;
            if (colName.equals(col)) {
              boolean asc = noClusterOrders || clusterOrderTypes.get(
                  nthBucket) == Order.OrderType.ASC;
              distCols.add(new KeyModel(ord.getKey(), asc));
              nthBucket++;
              break;
            }
          }
        }
      }
      clusterModel.setClusterKeys(distCols);

      // sort cols from sd
      List<Order> sortCols = sd.getSortColumns();
      // Sort keys are set only when the descriptor lists some; unmatched sort column names are
      // skipped and each key keeps its own ASC flag.
      if (sortCols != null && !sortCols.isEmpty()) {
        List<Cluster.Key> orders = Lists.newArrayList();
        for (Order col : sortCols) {
          for (Ord<String> ord : Ord.zip(getFieldNames())) {
            String colName = ord.e;
            if (colName.equals(col.getColumnName())) {
              orders.add(new KeyModel(ord.getKey(), col.getOrderType() == Order.OrderType.ASC));
              break;
            }
          }
        }
        clusterModel.setSortKeys(orders);
      }
      return ClusteredByDesc.create(clusterModel);
    }
    return ClusteredByDesc.EMPTY;
  }

  @Override
  protected ClusteredByDesc getClusteredByDesc() {
    // Normally uses the meta table's cluster; in offline mode, when isClusterIncomplete reports it
    // incomplete, the storage-descriptor version is returned instead.
    ClusteredByDesc clusteredByDesc = ClusteredByDesc.create(getCluster());
    // 离线模式下cluster信息不完整时, 使用storage descriptor中的cluster信息
    if (MetaManagerWrapper.getInstance().isOfflineMode() && isClusterIncomplete(clusteredByDesc)) {
      return getClusteredByDescFromSd();
    }
    return clusteredByDesc;
  }

  /**
   * return the cluster desc from table storage descriptor.
   * @return the cluster desc from table storage descriptor.
   */
  private ClusteredByDesc getClusteredByDescFromSd() {
    // Built on the first call and reused, so later changes to the storage descriptor are not
    // reflected.
    if (clusteredByDescFromSd == null) {
      clusteredByDescFromSd = createClusterBySd(getStorageDescriptor());
    }
    return clusteredByDescFromSd;
  }

  // Lazily fetches the table size, falling back to estimates when the meta lookup fails.
  public double getSize() {
    // Once size is set it is returned on every later call without another meta lookup.
    if (size == null) {
      final Table t = getTableInternal();
      // A missing table returns the full-scan default without storing it, so the next call tries
      // the lookup again.
      if (t == null) {
        LOG.error("Could not find the table " + project + "." + name + " from MetaManager.");
        return FULL_SCAN_DEFAULT_SIZE;
      }

      try {
        // Tables in the OFFLINE category are flagged as such to getSizeInternal.
        size = getSizeInternal(t.getMetaData(), t.getCategory() == Table.Category.OFFLINE);
      } catch (MetaException e) {
        LOG.error("FetchSize failed: " + e);

        try {
          if (!isPartitioned()) {
            size = DEFAULT_SIZE;
          } else {
            // The partitioned estimate scales with the partition count: three partitions give
            // three times DEFAULT_SIZE, and zero partitions give zero.
            int partNum = Lists.newArrayList(t.getPartitions()).size();
            LOG.info("Get all partitions : " + e);
            size = DEFAULT_SIZE * partNum; // Suppose the size of each partition is 2e11.
          }
        } catch (MetaException e1) {
          // If listing partitions also fails, the full-scan default is stored.
          size = FULL_SCAN_DEFAULT_SIZE;
          LOG.error("Failed to get partitions : " + e1);
        }
      }
    }
    return size;
  }

  public double getAvgRowSize() {
    return avgRowSize;
  }

  public void setAvgRowSize(double avgRowSize) {
    this.avgRowSize = avgRowSize;
    LOG.info("avgRowSize of " + project + "." + name + " is " + avgRowSize);
  }

  public Table getTableInternal() {
    // On MetaException the error is logged and null returned; table stays null, so each later call
    // retries the fetch.
    if (table == null) {
      try {
        table = getTableFromMetaManager(project, name);
      } catch (MetaException e) {
        LOG.error("Failed to get table: " + e.getMessage());
      }
    }
    return table;
  }

  public Cluster getCluster() {
    try {
      Table tbl = getTableInternal();
      Cluster cluster = null;
      // A missing table and a table without a cluster both report NONE_CLUSTER.
      if (tbl != null) {
        cluster = tbl.getCluster();
      }
      if (cluster == null) {
        cluster = ClusterModel.NONE_CLUSTER;
      }

      return cluster;
    } catch (Exception e) {
      // Outside offline mode any failure propagates to the caller.
      if (!MetaManagerWrapper.getInstance().isOfflineMode()) {
        throw e;
      }
      // 离线模式下, 如果调用接口报错, 默认一个获得不到的接口的就是没有cluster的
      return ClusterModel.NONE_CLUSTER;
    }
  }

  /*
   * 这个OdpsTable中, 哪些属性被用到了
   */
  public void mergeReferenceColumns(ImmutableBitSet others) {
    // The set only grows: each call adds the given indexes and none are ever removed.
    referenceColumns = referenceColumns.union(others);
  }

  public ImmutableBitSet getReferenceColumns() {
    return referenceColumns;
  }

  public boolean hasRid() {
    return hasRid;
  }
}
