/*
 * Converts metastore-side objects (Hive metastore API tables, partitions, storage descriptors,
 * resources, functions, shards and column statistics, plus protobuf cluster descriptions) into the
 * compiler's meta model types. It also encodes and decodes stat routers and cluster versions as
 * strings. Each public marshall method gets a model from an injected Guice Provider, casts it to
 * its concrete *Model class to reach the setters, and fills it from the source, building nested
 * parts with the private helpers for storage descriptors, serde info, columns, metadata counts and
 * user statistics. Tables and partitions draw much of their data from the string parameter map:
 * counts, times, statistic JSON and cluster type. Null input usually yields null, and absent
 * clustering yields the shared ClusterModel.NONE_CLUSTER.
 */
package com.aliyun.odps.meta2.client.meta;

import alsario.odps.ExpressionProtos;
import alsario.odps.pot.Clusterdescription;
import alsario.odps.pot.ColumnStats;

import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Order;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.SerDeInfo;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.StatisticCounter;
import com.aliyun.odps.compiler.meta.StatisticCounterValue;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;
import com.aliyun.odps.lot.cbo.hasher.TypeHasher;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.JsonUtils;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.model.CacheModel;
import com.aliyun.odps.meta2.model.ClusterModel;
import com.aliyun.odps.meta2.model.ColumnMetaDataModel;
import com.aliyun.odps.meta2.model.ColumnModel;
import com.aliyun.odps.meta2.model.FunctionModel;
import com.aliyun.odps.meta2.model.HboPlanModel;
import com.aliyun.odps.meta2.model.KeyModel;
import com.aliyun.odps.meta2.model.MetaDataModel;
import com.aliyun.odps.meta2.model.OrderModel;
import com.aliyun.odps.meta2.model.PartitionModel;
import com.aliyun.odps.meta2.model.ResourceModel;
import com.aliyun.odps.meta2.model.SerDeInfoModel;
import com.aliyun.odps.meta2.model.ShardModel;
import com.aliyun.odps.meta2.model.StatisticCounterModel;
import com.aliyun.odps.meta2.model.StatisticCounterValueModel;
import com.aliyun.odps.meta2.model.StorageDescriptorModel;
import com.aliyun.odps.meta2.model.TableModel;
import com.aliyun.odps.meta2.model.TableSchemaModel;
import com.aliyun.odps.meta2.model.TypeModel;
import com.aliyun.odps.meta2.predicate.PartitionParameterPredicate;
import com.aliyun.odps.meta2.serde.SerDeUtil;
import com.aliyun.odps.meta2.util.ExpressionUtil;
import com.aliyun.odps.meta2.util.MetaUtil;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.metastore.api.ClusterVersion;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsObj;
import org.apache.hadoop.hive.metastore.api.FieldSchema;

public class MetaMarshaller {
  private static final Log LOG = LogFactory.getLog(MetaMarshaller.class);

  /**
   * Every model is obtained from one of these providers and then cast to its concrete model class,
   * so the binding behind each provider must produce that class or the cast throws
   * ClassCastException.
   */
  private Provider<Table> tableProvider;
  private Provider<TableSchema> tableSchemaProvider;
  private Provider<Column> columnProvider;
  private Provider<ColumnMetaData> columnMetaDataProvider;
  private Provider<StatisticCounter> statisticCounterProvider;
  private Provider<MetaData> metaDataProvider;
  private Provider<StorageDescriptor> storageDescriptorProvider;
  private Provider<Order> orderProvider;
  private Provider<SerDeInfo> serDeInfoProvider;
  private Provider<Partition> partitionProvider;
  private Provider<Resource> resourceProvider;
  private Provider<Function> functionProvider;
  private Provider<Shard> shardProvider;
  private Provider<Cluster> clusterProvider;
  private Provider<Cluster.Bucket> bucketProvider;
  private Provider<HboPlan> hboPlanProvider;
  private Provider<Cluster.Key> keyProvider;
  private Provider<Cache> cacheProvider;
  private Provider<MetaServiceStatRouter> metaServiceStatRouterProvider;
  /**
   * Decides, by parameter key, which partition parameters marshallPartition copies into the
   * partition model.
   */
  private PartitionParameterPredicate partitionParameterPredicate;

  /**
   * Guice supplies every provider and the predicate; the constructor only stores them.
   */
  @Inject
  public MetaMarshaller(Provider<Table> tableProvider,
                        Provider<TableSchema> tableSchemaProvider,
                        Provider<Column> columnProvider,
                        Provider<ColumnMetaData> columnMetaDataProvider,
                        Provider<StatisticCounter> statisticCounterProvider,
                        Provider<MetaData> metaDataProvider,
                        Provider<StorageDescriptor> storageDescriptorProvider,
                        Provider<Order> orderProvider,
                        Provider<SerDeInfo> serDeInfoProvider,
                        Provider<Partition> partitionProvider,
                        Provider<Resource> resourceProvider,
                        Provider<Function> functionProvider,
                        Provider<Shard> shardProvider,
                        Provider<Cluster> clusterProvider,
                        Provider<Cluster.Bucket> bucketProvider,
                        Provider<HboPlan> hboPlanProvider,
                        Provider<Cluster.Key> keyProvider,
                        Provider<Cache> cacheProvider,
                        Provider<MetaServiceStatRouter> metaServiceStatRouterProvider,
                        PartitionParameterPredicate partitionParameterPredicate) {
    this.tableProvider = tableProvider;
    this.tableSchemaProvider = tableSchemaProvider;
    this.columnProvider = columnProvider;
    this.columnMetaDataProvider = columnMetaDataProvider;
    this.statisticCounterProvider = statisticCounterProvider;
    this.metaDataProvider = metaDataProvider;
    this.storageDescriptorProvider = storageDescriptorProvider;
    this.orderProvider = orderProvider;
    this.serDeInfoProvider = serDeInfoProvider;
    this.partitionProvider = partitionProvider;
    this.resourceProvider = resourceProvider;
    this.functionProvider = functionProvider;
    this.shardProvider = shardProvider;
    this.clusterProvider = clusterProvider;
    this.bucketProvider = bucketProvider;
    this.hboPlanProvider = hboPlanProvider;
    this.keyProvider = keyProvider;
    this.cacheProvider = cacheProvider;
    this.metaServiceStatRouterProvider = metaServiceStatRouterProvider;
    this.partitionParameterPredicate = partitionParameterPredicate;
  }

  /**
   * Builds a loaded Table from a metastore table: category, a copied parameter map, schema,
   * storage descriptor, times, cluster, user statistics, statistic values and metadata counts.
   * Null input returns null. The parameter map and storage descriptor are dereferenced without
   * checks, so both must be non-null.
   */
  public Table marshallTable(org.apache.hadoop.hive.metastore.api.Table t) {
    if (t == null) {
      return null;
    }

    TableModel table = (TableModel) tableProvider.get();
    table.setProject(t.getDbName());
    table.setName(t.getTableName());
    table.setTableId(t.getTableId());
    table.setOwner(t.getOwner());
    Table.Category category = Table.Category.OFFLINE;

    // Category tests run in this order and the first match wins. For example, a table with both
    // view text and shard ids becomes VIRTUAL_VIEW, and a table matching none of the tests stays
    // OFFLINE.
    if (MetaUtil.EXSTORE_TABLE_PHYSICAL.equals(t.getParameters().get(MetaUtil.TABLE_INTERNAL_TYPE))) {
      category = Table.Category.EXSTORE;
    } else if (t.getViewOriginalText() != null && !t.getViewOriginalText().isEmpty()) {
      category = Table.Category.VIRTUAL_VIEW;
      table.setViewText(t.getViewOriginalText());
      table.setViewExpandedText(t.getViewExpandedText());
    } else if (t.shard != null && t.shard.ids != null && t.shard.ids.size() > 0) {
      category = Table.Category.SHARD;
    } else if (!"-1".equals(t.parameters.getOrDefault(MetaUtil.HUB_LIFECYCLE, "-1"))) {
      category = Table.Category.HUB;
    } else if (MetaUtil.EXTERNAL_TABLE.equals(t.tableType)) {
      category = Table.Category.EXTERNAL;
    }

    table.setCategory(category);
    // Copies into an insertion-ordered map so that adding the cluster version entry leaves the
    // source table's map untouched.
    Map<String, String> paras = Maps.newLinkedHashMap();
    for (Map.Entry<String, String> para : t.getParameters().entrySet()) {
      paras.put(para.getKey(), para.getValue());
    }
    // The cluster version is stored as JSON under CLUSTER_VERSION and replaces any value that key
    // already held.
    if (t.getClusterVersion() != null) {
      paras.put(MetaUtil.CLUSTER_VERSION, marshallClusterVersion(t.getClusterVersion()));
    }
    table.setParameters(paras);

    TableSchemaModel tableSchema = (TableSchemaModel) tableSchemaProvider.get();
    List<Column> cols = Lists.newArrayList();
    // Data columns pass false, so a column without an explicit nullable flag becomes nullable;
    // partition keys below pass true and default to non-nullable.
    for (FieldSchema fs : t.getSd().getCols()) {
      cols.add(marshallColumn(fs, false));
    }
    tableSchema.setColumns(cols);
    // Partition columns are set only when there is at least one partition key; otherwise the
    // schema keeps whatever its model provides by default.
    if (t.getPartitionKeys() != null && t.getPartitionKeys().size() > 0) {
      List<Column> ptCols = Lists.newArrayList();
      for (FieldSchema fs : t.getPartitionKeys()) {
        ptCols.add(marshallColumn(fs, true));
      }
      tableSchema.setPartitionColumns(ptCols);
    }
    table.setSchema(tableSchema);

    // The storage descriptor was already dereferenced when reading columns, so the result is
    // non-null here. It is given the same column list object as the schema.
    StorageDescriptorModel sd = marshallStorageDescriptor(t.sd);
    sd.setColumns(cols);
    table.setStorageDescriptor(sd);
    // createTime is in seconds and the 1000L factor converts it to milliseconds in long
    // arithmetic, e.g. 1700000000 becomes 1700000000000.
    table.setCreationTime(new Date(t.getCreateTime() * 1000L));
    if (!StringUtils.isEmpty(t.parameters.get("last_modified_time"))) {
      // The parameter also holds seconds. parseLong yields a long, so the multiplication by 1000
      // cannot overflow int, and the time stays unset when the value is missing or empty.
      table.setLastModifiedTime(new Date(Long.parseLong(t.parameters.get("last_modified_time")) * 1000));
    }
    // Uses the metastore storage-descriptor overload, which sets only names and cluster type. The
    // partition spec is null because this is the table itself.
    table.setCluster(marshallCluster(t.getDbName(), t.getTableName(), null, t.sd));
    // The definition JSON is read from DQC_DE_STAT_DEF; a missing key leaves the user statistics
    // null.
    table.setUserStats(marshallUserStats(t.parameters.get(MetaUtil.DQC_DE_STAT_DEF)));

    // marshallMetaData returns null only for a null map, and the map was already used above, so
    // the model is safe to update here.
    MetaDataModel metaDataModel = marshallMetaData(t.parameters);
    // Values are attached only when statistics are at least as new as the last modification;
    // otherwise the field receives null.
    table.setStatisticCounterValues(marshallUserCounterValue(t.parameters));
    metaDataModel.setProjectName(table.getProject());
    metaDataModel.setTableName(table.getName());
    table.setMetaData(metaDataModel);
    table.setLoaded(Boolean.TRUE);
    return table;
  }

  /**
   * Returns null for null input, keeps input order, and drops entries whose statistics bytes are
   * missing or empty because unMarshallColumnMetaData returns null for them.
   */
  public List<ColumnMetaData> marshallColumnMetaDatas(List<ColumnStatisticsObj> cmdStats) {
    List<ColumnMetaData> columnMetaDatas = null;
    if (cmdStats != null) {
      columnMetaDatas = Lists.newArrayList();
      for (ColumnStatisticsObj obj : cmdStats) {
        ColumnMetaData cmd = unMarshallColumnMetaData(obj);
        if (cmd != null) {
          columnMetaDatas.add(cmd);
        }
      }
    }
    return columnMetaDatas;
  }

  /**
   * Converts a protobuf cluster description. Only RANGE and HASH produce a model; null or any
   * other type yields NONE_CLUSTER. Each ClusterInfo becomes one bucket, and cluster and sort keys
   * are copied index by index. The bucket count comes from the description's number of clusters,
   * not from the length of the info list.
   */
  public Cluster marshallCluster(Clusterdescription.ClusterDesc desc) {
    if (desc == null ||
        !(desc.getClusterType() == Clusterdescription.ClusterType.RANGE ||
          desc.getClusterType() == Clusterdescription.ClusterType.HASH)) {
      return ClusterModel.NONE_CLUSTER;
    }

    ClusterModel cluster = (ClusterModel) clusterProvider.get();
    cluster.setClusterType(desc.getClusterType() == Clusterdescription.ClusterType.RANGE ?
        Cluster.ClusterType.RANGE : Cluster.ClusterType.HASH);
    cluster.setNumberOfBuckets(desc.getNumberOfCluster());

    List<Cluster.Bucket> buckets = Lists.newArrayList();
    for (Clusterdescription.ClusterInfo clusterInfo : desc.getClusterInfosList()) {
      ClusterModel.BucketModel bucket = (ClusterModel.BucketModel) bucketProvider.get();
      bucket.setIndexId(clusterInfo.getIndex());
      if (clusterInfo.hasBoundary()) {
        Clusterdescription.ClusterBoundary boundary = clusterInfo.getBoundary();
        List<Object> lowerKey = Lists.newArrayList();
        List<Object> upperKey = Lists.newArrayList();
        // A value flagged as null becomes a null element rather than being skipped, so each key
        // position still lines up with its key column; e.g. lower keys [null, 5] stay two entries.
        for (Clusterdescription.ColumnValue value : boundary.getLowerKeyList()) {
          if (value.hasNullValue()) {
            lowerKey.add(null);
          } else {
            lowerKey.add(ExpressionUtil.convertConstant(value.getConstantValue()));
          }
        }
        for (Clusterdescription.ColumnValue value : boundary.getUpperKeyList()) {
          if (value.hasNullValue()) {
            upperKey.add(null);
          } else {
            upperKey.add(ExpressionUtil.convertConstant(value.getConstantValue()));
          }
        }
        bucket.setLowerKey(lowerKey);
        bucket.setUpperKey(upperKey);
        bucket.setIncludeLower(boundary.getIncludeLowerKey());
        bucket.setIncludeUpper(boundary.getIncludeUpperKey());
      }
      // Copies file paths into a new mutable list instead of keeping the protobuf list.
      bucket.setFilePaths(Lists.newArrayList(clusterInfo.getFilePathsList()));
      buckets.add(bucket);
    }
    cluster.setBuckets(buckets);

    // Key lists are set only when non-empty; otherwise the model keeps its defaults.
    if (desc.getClusterKeysCount() > 0) {
      List<Cluster.Key> clusterKeys = Lists.newArrayList();
      for (int i = 0; i < desc.getClusterKeysCount(); i++) {
        KeyModel key = (KeyModel) keyProvider.get();
        key.setColumnIndex(desc.getClusterKeys(i).getColumnIndex());
        key.setAsc(desc.getClusterKeys(i).getAsc());
        clusterKeys.add(key);
      }
      cluster.setClusterKeys(clusterKeys);
    }

    if (desc.getSortKeysCount() > 0) {
      List<Cluster.Key> sortKeys = Lists.newArrayList();
      for (int i = 0; i < desc.getSortKeysCount(); i++) {
        KeyModel key = (KeyModel) keyProvider.get();
        key.setColumnIndex(desc.getSortKeys(i).getColumnIndex());
        key.setAsc(desc.getSortKeys(i).getAsc());
        sortKeys.add(key);
      }
      cluster.setSortKeys(sortKeys);
    }
    // Marks the cluster as fully loaded. The metastore storage-descriptor overload never sets this
    // flag.
    cluster.setHasLoaded(true);
    LOG.info("Success get cluster meta file.");
    return cluster;
  }

  /**
   * Returns null when there is no plan text; otherwise it pairs the key, which may be null, with
   * the plan string unchanged.
   */
  public HboPlan marshallHboPlan(String hboPlanKey, String hboPlanStr) {
    if (hboPlanStr == null) {
      return null;
    }
    HboPlanModel hboPlan = (HboPlanModel) hboPlanProvider.get();
    hboPlan.setKey(hboPlanKey);
    hboPlan.setPlan(hboPlanStr);
    return hboPlan;
  }

  /**
   * Holder whose public fields carry per-column statistics: type, time, row count, average and
   * maximum length, min and max as strings, distinct, null, false and true counts, a top-K map and
   * density.
   */
  public static class StatsDetail {
    public String colType;
    public String statsTime;
    public Double cntRows;
    public Double avgColLen;

    public Double maxColLen;

    public String minValue;
    public String maxValue;
    public Double countDistinct;
    public Double numNulls;
    public Double numFalses;
    public Double numTrues;

    public Map<String, Double> topK;
    public Double density;
  }

  /**
   * Builds a partial cluster from a metastore storage descriptor, with only project, table,
   * partition spec and type set. The type comes from the "odps.cluster.type" parameter, compared
   * case-sensitively: "hash" gives HASH, "range" gives RANGE, and anything else, including "HASH",
   * gives NONE. Unlike the other overloads, a NONE result is still a new model, not NONE_CLUSTER.
   * With null parameters the type is left at the model's default.
   */
  public Cluster marshallCluster(String projectName, String tableName, String partSpecStr, org.apache.hadoop.hive.metastore.api.StorageDescriptor sd) {
    if (sd == null) {
      return ClusterModel.NONE_CLUSTER;
    }

    ClusterModel cluster = (ClusterModel) clusterProvider.get();
    cluster.setProjectName(projectName);
    cluster.setTableName(tableName);
    cluster.setPartSpecStr(partSpecStr);

    if (sd.parameters != null){
      String clusterType = sd.parameters.getOrDefault("odps.cluster.type", "");
      switch (clusterType) {
        case "hash":
          cluster.setClusterType(Cluster.ClusterType.HASH);
          break;
        case "range":
          cluster.setClusterType(Cluster.ClusterType.RANGE);
          break;
        default:
          cluster.setClusterType(Cluster.ClusterType.NONE);
      }
    }

    return cluster;
  }

  /**
   * Maximum number of top-K entries kept per column by unMarshallColumnMetaData.
   */
  private static final int TOPK_NUMBER = 20;
  /**
   * Storage-descriptor parameter that, when present, replaces TypeHasher's default version as the
   * cluster's hasher.
   */
  private static final String BUCKET_HASHER_PROPERTY = "odps.cluster.hasher";

  /**
   * Builds a full cluster from a compiler storage descriptor, resolving bucket and sort columns by
   * name to their positions in the table schema. It returns NONE_CLUSTER for a null descriptor or
   * when META_CLUSTER_TYPE is neither "hash" nor "range". Table and its schema must be non-null.
   */
  public Cluster marshallCluster(Table table, String partitionSpec, StorageDescriptor sd) {
    if (sd == null) {
      return ClusterModel.NONE_CLUSTER;
    }

    Cluster.ClusterType type = Cluster.ClusterType.NONE;
    if (sd.getParameters() != null) {
      String clusterType = sd.getParameters().getOrDefault(MetaUtil.META_CLUSTER_TYPE, "");
      switch (clusterType) {
        case "hash":
          type = Cluster.ClusterType.HASH;
          break;
        case "range":
          type = Cluster.ClusterType.RANGE;
          break;
      }
    }

    if (type == Cluster.ClusterType.NONE) {
      return ClusterModel.NONE_CLUSTER;
    }

    {
      ClusterModel cluster = (ClusterModel) clusterProvider.get();
      cluster.setProjectName(table.getProject());
      cluster.setTableName(table.getName());
      cluster.setPartSpecStr(partitionSpec);
      cluster.setClusterType(type);
      cluster.setNumberOfBuckets(sd.getBucketCount());
      // Reaching here means the type was found in the parameters, so the map is non-null for the
      // containsKey lookup.
      String hasher = TypeHasher.getDefaultVersion();
      if (sd.getParameters().containsKey(BUCKET_HASHER_PROPERTY)) {
        hasher = sd.getParameters().get(BUCKET_HASHER_PROPERTY);
      }
      cluster.setHasher(hasher);

      TableSchema tableSchema = table.getSchema();
      List<Column> columns = tableSchema.getColumns();
      // Each bucket column name is searched for in schema order, and its position becomes the key
      // index; e.g. bucket column "b" in schema [a, b, c] gives index 1. Names absent from the
      // schema add no key.
      List<String> bucketCols = sd.getBucketColumns();
      if (bucketCols != null) {
        List<Order.OrderType> bucketColOrders = sd.getBucketColumnOrders();
        boolean noOrders = bucketColOrders == null || bucketColOrders.isEmpty();
        List<Cluster.Key> clusterKeys = Lists.newArrayList();
        // When orders are given they must have one entry per bucket column; this is checked only
        // when assertions are enabled.
        assert (noOrders || bucketColOrders.size() == bucketCols.size());
        // Counts matched bucket columns and picks the order entry for the current match.
        int nthClusterCol = 0;
        for (String col : bucketCols) {
          int i = 0;
          for (Column c : columns) {
            if (col.equals(c.getName())) {
              KeyModel key = (KeyModel) keyProvider.get();
              key.setColumnIndex(i);
              // With no orders at all, every cluster key is ascending.
              boolean asc = noOrders || bucketColOrders.get(nthClusterCol) == Order.OrderType.ASC;
              key.setAsc(asc);
              clusterKeys.add(key);
              ++nthClusterCol;
              break;
            }
            i++;
          }
        }
        cluster.setClusterKeys(clusterKeys);
      }

      // Sort keys use the same name-to-index lookup. Only an explicit ASC order gives ascending;
      // any other order type gives descending.
      List<Order> sortCols = sd.getSortColumns();
      if (sortCols != null) {
        List<Cluster.Key> collationKeys = Lists.newArrayList();
        for (Order col : sortCols) {
          int i = 0;
          for (Column c : columns) {
            if (c.getName().equals(col.getColumnName())) {
              KeyModel key = (KeyModel) keyProvider.get();
              key.setColumnIndex(i);
              key.setAsc(Order.OrderType.ASC == col.getOrderType());
              collationKeys.add(key);
              break;
            }
            i++;
          }
        }
        cluster.setSortKeys(collationKeys);
      }
      cluster.setHasLoaded(true);
      return cluster;
    }
  }

  /**
   * Parses the protobuf ColumnStat stored in the statistics bytes and copies only the fields the
   * message actually has. A null object or empty bytes gives null. Any failure, including parse
   * errors, an empty combined-name list or a bad cast, is rethrown as MetaException.
   */
  public ColumnMetaData unMarshallColumnMetaData(ColumnStatisticsObj obj) {
    ColumnMetaDataModel columnMetaDataModel = null;
    if (obj != null) {
      try {
        byte[] statData = obj.getStatsData();
        if (statData != null && statData.length > 0) {
          columnMetaDataModel = (ColumnMetaDataModel) columnMetaDataProvider.get();
          ColumnStats.ColumnStat cs = ColumnStats.ColumnStat
              .newBuilder().mergeFrom(statData).build();

          if (cs.hasAvgColByteLength()) {
            columnMetaDataModel.setAvgLength(cs.getAvgColByteLength());
          }
          // The model takes the first combined column name as its column name.
          columnMetaDataModel.setColumnName(obj.getCombinedColNames().get(0));

          if (cs.hasNdv()) {
            columnMetaDataModel.setDistinctNum(cs.getNdv());
          }

          if (cs.hasNdvStorageBytes()) {
            columnMetaDataModel.setNdvStorageBytes(cs.getNdvStorageBytes().toByteArray());
          }

          if (cs.hasNulls()) {
            columnMetaDataModel.setNullNum(cs.getNulls());
          }

          if (cs.hasMaxColByteLength()) {
            columnMetaDataModel.setMaxLength(cs.getMaxColByteLength());
          }

          if (cs.hasTopkStorageBytes()) {
            columnMetaDataModel.setTopKStorageBytes(cs.getTopkStorageBytes().toByteArray());
          }

          if (cs.hasMax()) {
            // Min and max are protobuf values and are converted to Java objects via
            // ExpressionUtil.
            columnMetaDataModel.setMaxValue(ExpressionUtil.convertValue(cs.getMax()));
          }

          if (cs.hasMin()) {
            columnMetaDataModel.setMinValue(ExpressionUtil.convertValue(cs.getMin()));
          }

          // The top-K bytes are reparsed as an ExpressionProtos.Constant whose converted form is a
          // map from value to count; the raw bytes are kept alongside.
          if (cs.hasTopkStorageBytes()) {
            columnMetaDataModel.setTopKStorageBytes(cs.getTopkStorageBytes().toByteArray());
            Map<Object, Comparable> topKValues = (Map<Object, Comparable>) ExpressionUtil.convertConstant(
                    (ExpressionProtos.Constant.newBuilder().mergeFrom(cs.getTopkStorageBytes())).build());
            Map<Object, Double> topKMap = new LinkedHashMap<>();

            // Keep the TOPK_NUMBER entries with the highest counts
            List<Map.Entry<Object, Comparable>> topKList = Lists.newArrayList(topKValues.entrySet());
            // Comparing e2 to e1 sorts by count in descending order. Collections.sort is stable,
            // so equal counts keep their order from the source map.
            Collections.sort(topKList, (Map.Entry<Object, Comparable> e1, Map.Entry<Object, Comparable> e2) ->
                    e2.getValue().compareTo(e1.getValue()));

            // With 25 entries only the first 20 are kept; with 3, all 3 are kept. Counts must be
            // Long, are stored as doubles, and the LinkedHashMap preserves the descending order.
            for (int i = 0; i < TOPK_NUMBER && i < topKList.size(); ++i) {
              Map.Entry<Object, Comparable> entry = topKList.get(i);
              topKMap.put(entry.getKey(), ((Long) entry.getValue()).doubleValue());
            }

            columnMetaDataModel.setTopK(topKMap);
          }

          if (cs.hasDensity()) {
            columnMetaDataModel.setDensity(cs.getDensity());
          }
        } else {
          return null;
        }
      } catch (Exception e) {
        throw new MetaException(e);
      }
    }
    return columnMetaDataModel;
  }

  /**
   * Gson target for one statistic definition, filled by field name. The id is kept as a string and
   * parsed to a long in marshallUserStats.
   */
  private static class StatDef {
    String id;
    String name;
    String expr;
    String fil;

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getExpr() {
      return expr;
    }

    public void setExpr(String expr) {
      this.expr = expr;
    }

    public String getFil() {
      return fil;
    }

    public void setFil(String fil) {
      this.fil = fil;
    }
  }

  /**
   * Gson target for the root of the statistic definition JSON: a defs list and a sequence number.
   */
  private static class StatDefs {
    List<StatDef> defs;
    Integer seqNo;

    public List<StatDef> getDefs() {
      return defs;
    }

    public void setDefs(List<StatDef> defs) {
      this.defs = defs;
    }

    public Integer getSeqNo() {
      return seqNo;
    }

    public void setSeqNo(Integer seqNo) {
      this.seqNo = seqNo;
    }
  }

  /**
   * One shared Gson instance; Gson objects are thread-safe, so concurrent marshalling can reuse
   * it.
   */
  private static Gson gson = new Gson();

  /**
   * Turns statistic definition JSON into counters. Null input gives null; JSON without defs gives
   * an empty list. For example {"defs":[{"id":"3","name":"n","expr":"e","fil":"f"}]} yields one
   * counter with id 3. Malformed JSON becomes MetaException, while a non-numeric id throws
   * NumberFormatException.
   */
  private List<StatisticCounter> marshallUserStats(String statDefStr) {
    final List<StatisticCounter> counters;
    if (statDefStr != null) {
      StatDefs statDefs;
      try {
        // Gson returns null for an empty string, which is treated below as having no defs.
        statDefs = gson.fromJson(statDefStr, new TypeToken<StatDefs>() {
        }.getType());
      } catch (JsonSyntaxException e) {
        throw new MetaException(e);
      }

      counters = Lists.newArrayList();
      List<StatDef> defs = statDefs == null ? null : statDefs.getDefs();
      if (defs != null) {
        for (StatDef def : defs) {
          StatisticCounterModel statisticCounterModel = (StatisticCounterModel) statisticCounterProvider.get();
          statisticCounterModel.setId(Long.parseLong(def.getId()));
          statisticCounterModel.setName(def.getName());
          statisticCounterModel.setExprssion(def.getExpr());
          statisticCounterModel.setFilter(def.getFil());
          counters.add(statisticCounterModel);
        }
      }
    } else {
      counters = null;
    }

    return counters;
  }

  /**
   * Returns the stored statistic values only when both times are present and the statistics are
   * not older than the last change. Otherwise, or when "de_stat_val" is empty, it returns null.
   */
  private List<StatisticCounterValue> marshallUserCounterValue(Map<String, String> parameters) {
    final String lastModifiedTimeStr = parameters.get("last_modified_time");
    final String lastStatTimeStr = parameters.get("last_stat_time");
    if (!StringUtils.isEmpty(lastStatTimeStr) && !StringUtils.isEmpty(lastModifiedTimeStr)) {
      long lastStatTime = Long.parseLong(lastStatTimeStr);
      long lastModifiedTime = Long.parseLong(lastModifiedTimeStr);
      // With modified 100 and stat 90 the values are stale and null is returned; with modified 90
      // and stat 100 they are parsed.
      if (lastModifiedTime > lastStatTime) {
        return null;
      }
    } else {
      return null;
    }

    String statisticValueStr = parameters.get("de_stat_val");
    if (StringUtils.isEmpty(statisticValueStr)) {
      return null;
    }

    // Parses the JSON array directly into StatisticCounterValueModel objects; malformed JSON
    // propagates as Gson's exception.
    return new Gson().fromJson(statisticValueStr, new TypeToken<List<StatisticCounterValueModel>>() {
    }.getType());
  }

  /**
   * Reads row, file, byte and partition counts from parameters into a new metadata model, leaving
   * each unset when its key is missing or empty. Returns null only for a null map; unparsable
   * numbers throw NumberFormatException.
   */
  private MetaDataModel marshallMetaData(Map<String, String> parameters) {
    if (parameters == null) {
      return null;
    }
    MetaDataModel metaDataModel = (MetaDataModel) metaDataProvider.get();
    String record_num = parameters.get("record_num");
    if (record_num != null && !record_num.isEmpty()) {
      long rc = Long.parseLong(record_num);
      // A row count of 0 or less is ignored, so the model keeps its default.
      if (rc > 0) {
        metaDataModel.setRecordNumber(rc);
      }
    }

    String file_num = parameters.get("file_num");
    if (file_num != null && !file_num.isEmpty()) {
      metaDataModel.setFileNumber(Long.parseLong(file_num));
    }

    // Runs before the size check, so an exstore with size "0" keeps -1 while size "512" overrides
    // it with 512.
    if ("true".equals(parameters.get(MetaUtil.IS_EXSTORE))) {
      metaDataModel.setByteNumber(-1L);
    }

    String byteNumber = parameters.get("size");
    if (byteNumber != null && !byteNumber.isEmpty()) {
      Long bytes = Long.parseLong(byteNumber);
      if (bytes > 0) {
        metaDataModel.setByteNumber(bytes);
      }
    }

    String TABLE_TOTAL_PARTITIONS = parameters.get("TABLE_TOTAL_PARTITIONS");
    if (TABLE_TOTAL_PARTITIONS != null && !TABLE_TOTAL_PARTITIONS.isEmpty()) {
      metaDataModel.setPartitionNumber(Long.parseLong(TABLE_TOTAL_PARTITIONS));
    }

    return metaDataModel;
  }

  /**
   * Copies location, formats, serde info, bucket and sort settings and parameters. Returns null
   * for a null descriptor.
   */
  private StorageDescriptorModel marshallStorageDescriptor(
      org.apache.hadoop.hive.metastore.api.StorageDescriptor sd) {
    if (sd != null) {
      StorageDescriptorModel storageDescriptorModel = (StorageDescriptorModel) storageDescriptorProvider.get();
      storageDescriptorModel.setLocation(sd.getLocation());
      storageDescriptorModel.setInputFormat(sd.getInputFormat());
      storageDescriptorModel.setOutputFormat(sd.getOutputFormat());
      storageDescriptorModel.setSerDeInfo(marshallSerDeInfo(sd.getSerdeInfo()));
      // Bucket columns, orders and sort columns are set only when non-empty; otherwise the model
      // keeps its defaults.
      if (sd.getBucketCols() != null && !sd.getBucketCols().isEmpty()) {
        storageDescriptorModel.setBucketColumns(sd.getBucketCols());
      }
      if (sd.getBucketColOrders() != null && !sd.getBucketColOrders().isEmpty()) {
        storageDescriptorModel.setBucketColumnOrders(marshallOrdersFromInteger(sd.getBucketColOrders()));
      }
      if (sd.getSortCols() != null && !sd.getSortCols().isEmpty()) {
        storageDescriptorModel.setSortColumns(marshallOrders(sd.getSortCols()));
      }
      storageDescriptorModel.setBucketCount(sd.getNumBuckets());
      if (sd.parameters != null) {
        // Parameters are added into the model's own map, so the model must supply a non-null map.
        storageDescriptorModel.getParameters().putAll(sd.getParameters());
      }
      return storageDescriptorModel;
    } else {
      return null;
    }
  }

  /**
   * Integer order 1 maps to ASC and every other value, e.g. 0 or 2, maps to DESC; a null element
   * would throw on unboxing.
   */
  private List<Order.OrderType> marshallOrdersFromInteger(List<Integer> bucketColOrders) {
    if (bucketColOrders == null) {
      return null;
    }

    return bucketColOrders.stream().map(o -> o.intValue() == 1 ?
        Order.OrderType.ASC : Order.OrderType.DESC).collect(Collectors.toList());
  }

  /**
   * Sort columns use the same rule: order 1 is ascending, any other value descending, with the
   * column name copied.
   */
  private List<Order> marshallOrders(List<org.apache.hadoop.hive.metastore.api.Order> sortCols) {
    List<Order> orders = null;
    if (sortCols != null) {
      orders = Lists.newArrayList();
      for (org.apache.hadoop.hive.metastore.api.Order o : sortCols) {
        OrderModel order = (OrderModel) orderProvider.get();
        order.setName(o.getCol());
        switch (o.getOrder()) {
          case 1:
            order.setType(Order.OrderType.ASC);
            break;
          default:
            order.setType(Order.OrderType.DESC);
        }
        orders.add(order);
      }
    }

    return orders;
  }

  /**
   * An empty serde parameter map is not copied, leaving the model's default parameters.
   */
  private SerDeInfo marshallSerDeInfo(org.apache.hadoop.hive.metastore.api.SerDeInfo serdeInfo) {
    if (serdeInfo == null) {
      return null;
    } else {
      SerDeInfoModel serDeInfoModel = (SerDeInfoModel) serDeInfoProvider.get();
      serDeInfoModel.setName(serdeInfo.getName());
      serDeInfoModel.setSerializationLib(serdeInfo.getSerializationLib());
      if (serdeInfo.getParameters() != null && !serdeInfo.getParameters().isEmpty()) {
        serDeInfoModel.setParameters(serdeInfo.getParameters());
      }
      return serDeInfoModel;
    }
  }

  /**
   * An explicit nullable flag always wins. Without one, partition columns become non-nullable and
   * data columns nullable. The type string is wrapped in a new TypeModel.
   */
  private Column marshallColumn(FieldSchema fs, boolean isPartColumn) {
    if (fs == null) {
      return null;
    }
    ColumnModel column = (ColumnModel) columnProvider.get();
    column.setName(fs.getName());
    column.setType(new TypeModel(fs.getType()));
    column.setComment(fs.getComment());
    column.setId(fs.getId());
    column.setDefaultValue(fs.getDefaultValue());
    if (fs.isSetNullable()) {
      column.setNullable(fs.isNullable());
    } else if (isPartColumn) {
      column.setNullable(false);
    } else {
      column.setNullable(true);
    }
    return column;
  }

  /**
   * Never returns null: null input gives an empty list, and each element maps in order, with null
   * partitions becoming null entries.
   */
  public Iterable<Partition> marshallPartitions(List<org.apache.hadoop.hive.metastore.api.Partition> partitionList) {
    List<Partition> partitions = Lists.newArrayList();
    if (partitionList != null) {
      partitions = Lists.newArrayList();
      for (org.apache.hadoop.hive.metastore.api.Partition p : partitionList) {
        partitions.add(marshallPartition(p));
      }
    }
    return partitions;
  }

  /**
   * Builds a loaded Partition. Only parameters accepted by the predicate are kept on the model,
   * but metadata counts, statistic values and the exstore flag are read from the full parameter
   * map. Null input returns null, and the parameter map must be non-null.
   */
  public Partition marshallPartition(org.apache.hadoop.hive.metastore.api.Partition p) {
    if (p == null) {
      return null;
    }

    PartitionModel partitionModel = (PartitionModel) partitionProvider.get();
    partitionModel.setProjectName(p.getDbName());
    partitionModel.setTableName(p.getTableName());
    partitionModel.setStorageDescriptor(this.marshallStorageDescriptor(p.getSd()));
    // Both times are in seconds and are converted to milliseconds as for tables.
    partitionModel.setCreationTime(new Date(p.getCreateTime() * 1000L));
    if (p.getParameters().get("last_modified_time") != null) {
      partitionModel.setLastModifiedTime(new Date(Long.parseLong(p.getParameters().get
          ("last_modified_time")) * 1000));
    }

    Map<String, String> parameters = Maps.newLinkedHashMap();
    for (Map.Entry<String, String> para : p.getParameters().entrySet()) {
      if (this.partitionParameterPredicate.test(para.getKey())) {
        parameters.put(para.getKey(), para.getValue());
      }
    }
    if (p.getClusterVersion() != null) {
      parameters.put(MetaUtil.CLUSTER_VERSION, marshallClusterVersion(p.getClusterVersion()));
    }
    // Added after filtering, so the partition id and cluster version are kept whatever the
    // predicate accepts.
    if (p.getPartitionId() != null) {
      parameters.put(MetaUtil.PARTITION_ID, p.getPartitionId());
    }
    partitionModel.setParameters(parameters);

    // The stored partition name is escaped; the spec string on the model is its unescaped form.
    partitionModel.setPartSpecStr(PartitionUtils.unescapePartName(p.getPartitionName()));
    MetaDataModel metaDataModel = this.marshallMetaData(p.getParameters());
    partitionModel.setStatisticCounterValues(marshallUserCounterValue(p.getParameters()));

    metaDataModel.setProjectName(partitionModel.getProjectName());
    metaDataModel.setTableName(partitionModel.getTableName());
    metaDataModel.setPartitionSpecStr(partitionModel.getPartSpecStr());
    partitionModel.setMetaData(metaDataModel);

    // Boolean.parseBoolean accepts "true" in any case; a missing key defaults to "false".
    if (Boolean.parseBoolean(p.getParameters().getOrDefault(MetaUtil.IS_EXSTORE, "false"))) {
      //外表不返回cluster信息
      partitionModel.setCluster(ClusterModel.NONE_CLUSTER);
    } else {
      partitionModel.setCluster(marshallCluster(
        partitionModel.getProjectName(),
        partitionModel.getTableName(),
        partitionModel.getPartSpecStr(),
        p.getSd()));
    }

    partitionModel.setLoaded(Boolean.TRUE);
    return partitionModel;
  }

  /**
   * The project comes from the resource's "project" extension column when it is non-empty,
   * otherwise from the given project. Times are used directly as milliseconds, not multiplied like
   * table times. The type string is upper-cased to an enum constant, so an unknown type throws
   * IllegalArgumentException.
   */
  public Resource marshallResource(String projectName, org.apache.hadoop.hive.metastore.api.Resource r) {
    if (r == null) {
      return null;
    }

    ResourceModel resourceModel = (ResourceModel) resourceProvider.get();
    resourceModel.setProject(StringUtils.isEmpty(r.getExtendCol().get("project")) ? projectName : r.getExtendCol().get("project"));
    resourceModel.setName(r.getName());
    resourceModel.setOwner(r.getCreator());
    resourceModel.setCreationTime(new Date(r.getCreateTime()));
    resourceModel.setLastModifiedTime(new Date(r.getLastModifyTime()));
    resourceModel.setType(Resource.Type.valueOf(r.getType().toUpperCase()));
    return resourceModel;
  }

  /**
   * Each dependent resource is named project.name, using the resource's own "project" extension
   * column if non-empty, else the function's project. For function project p1, resource r with
   * extension project p2 gives "p2.r", and without it gives "p1.r".
   */
  public Function marshallFunction(org.apache.hadoop.hive.metastore.api.Function f) {
    if (f == null) {
      return null;
    }

    FunctionModel function = (FunctionModel) functionProvider.get();
    function.setProject(f.getProject());
    function.setName(f.getFAlias());
    function.setClassPath(f.getClazz());
    function.setCreationTime(new Date(f.getCreationTime()));
    function.setLastModifiedTime(new Date(f.getLastModifiedTime()));
    function.setOwner(f.getOwner());
    List<String> resNames = Lists.newArrayList();
    resNames.addAll(
            f.getDependResources().stream().map(
              r -> (Strings.isNullOrEmpty(r.getExtendCol().get("project")) ? f.getProject() :
                        r.getExtendCol().get("project")) + "." + r.getName()).collect(Collectors.toList()));
    function.setResourceNames(resNames);
    return function;
  }

  /**
   * The shard number is the count of shard ids; distribution and sort columns are passed through.
   * Null input gives null.
   */
  public Shard marshallShard(org.apache.hadoop.hive.metastore.api.Shard shard) {
    ShardModel shardModel = null;
    if (shard != null) {
      shardModel = (ShardModel) shardProvider.get();
      shardModel.setShardNum(Long.valueOf(shard.getIdsSize()));
      shardModel.setDistributeCols(shard.getDistributeCols());
      shardModel.setSortCols(shard.getSortCols());
    }

    return shardModel;
  }

  /**
   * Decodes a Base64 router string whose first byte indexes StatRouter.Type.values(). Only
   * META_SERVICE is supported, and any other type throws UnsupportedOperationException. Null input
   * gives null.
   */
  public StatRouter unMarshallStatRouter(String statRouterStr) {
    if (statRouterStr == null) {
      return null;
    }

    // The first byte holds the router type ordinal, the rest is the serialized router
    byte[] bytes = Base64.getDecoder().decode(statRouterStr);
    StatRouter.Type type = StatRouter.Type.values()[bytes[0]];
    switch (type) {
      case META_SERVICE: {
        // Offset 1 and length minus one skip the type byte so that only the serialized router
        // reaches the deserializer.
        ByteArrayInputStream is = new ByteArrayInputStream(bytes, 1, bytes.length - 1);
        MetaServiceStatRouter router = SerDeUtil.deserialize(is, MetaServiceStatRouter.class);
        // Copies project, table and column mappings into a provider-supplied instance, so the
        // returned router carries whatever its injected binding adds.
        MetaServiceStatRouter statRouter = metaServiceStatRouterProvider.get();
        statRouter.setProjectName(router.getProjectName());
        statRouter.setTableName(router.getTableName());
        statRouter.setColMappings(router.getColMappings());
        return statRouter;
      }

      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Inverse of unMarshallStatRouter: one byte with the type's ordinal (write keeps its low eight
   * bits), then the serialized router, all Base64-encoded. Null gives null, and any failure is
   * wrapped in RuntimeException.
   */
  public static <T extends StatRouter> String marshallStatRouter(T router) {
    try {
      if (router == null) {
        return null;
      }

      ByteArrayOutputStream os = new ByteArrayOutputStream();
      os.write(router.getType().ordinal());
      SerDeUtil.serialize(os, router);
      return Base64.getEncoder().encodeToString(os.toByteArray());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Copies cache fields into a new model and attaches metadata that carries only the decoded stat
   * router; a null router string leaves the router null. The cache must be non-null.
   */
  public Cache unMarshallCache(com.aliyun.odps.meta.model.Cache cache) {
    CacheModel cacheModel = (CacheModel) cacheProvider.get();
    cacheModel.setCreatedTime(cache.getCreatedTime());
    cacheModel.setFiles(cache.getFiles());
    cacheModel.setGenerationNode(cache.getGenerationNode());
    cacheModel.setJobId(cache.getJobId());
    cacheModel.setName(cache.getName());
    cacheModel.setTaskName(cache.getTaskName());
    cacheModel.setRowCount(cache.getRowCount());
    cacheModel.setSize(cache.getSize());
    MetaDataModel metaDataModel = (MetaDataModel) metaDataProvider.get();
    metaDataModel.setStatRouter(unMarshallStatRouter(cache.getStatRouterStr()));
    cacheModel.setMetaData(metaDataModel);
    return cacheModel;
  }

  /**
   * Serializes a cluster version to JSON; tables and partitions store the result under
   * CLUSTER_VERSION.
   */
  public static String marshallClusterVersion(ClusterVersion cv) {
    return JsonUtils.toJson(cv, ClusterVersion.class);
  }

  /**
   * Parses the JSON written by marshallClusterVersion back into a ClusterVersion.
   */
  public static ClusterVersion unMarshallClusterVersion(String data) {
    return JsonUtils.fromJson(data, ClusterVersion.class);
  }
}
