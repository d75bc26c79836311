/*
 * Declares the metadata lookups that callers use to read tables, partitions, column statistics,
 * functions, HBO plans, resources, shards and project SQL settings by project and name, plus the
 * configuration keys that clients and helpers read. Implementations such as OfflineClient answer
 * each lookup from their own source and return null when nothing is found. Three default methods
 * (the two table-location lookups and countSize) throw UnsupportedOperationException, so an
 * implementation need not provide them. close ends the client's use.
 */
package com.aliyun.odps.meta2.client.meta;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.Table;

import java.util.List;
import java.util.Map;

public interface MetaHiveClient {
  String METASERVICE_METASTORE_HOST  = "metaservice.metastore.host";
  String METASERVICE_METASTORE_PORT  = "metaservice.metastore.port";
  String METASERVICE_CATALOG_HOST = "metaservice.catalog.host";
  String METASERVICE_CATALOG_PORT = "metaservice.catalog.port";
  String METASERVICE_RUNNING_CLUSTER = "metaservice.running.cluster";
  String METASERVICE_NUWA_ADDR = "metaservice.nuwa.addr";
  /**
   * This key and most of those through ODPS_REPLICATION_DEFAULT_CLUSTER_REPLICATED are copied from
   * a Properties object by MetaStoreSettingUtil.filterSettings, which fills in its own default
   * where one is set.
   */
  String ODPS_DIRECT_READ_ROUTE = "odps.direct.read.route";
  String ODPS_CHOOSE_CLUSTER_PARTITIONS_MAX  = "odps.choose.cluster.partitions.max";
  String ODPS_READ_ROUTE_PARAMETER = "odps.read.route.parameter";
  String ALSARIO_ODPS_CLUSTER_NAME = "alsario.odps.cluster.name";
  String FS_DEFAULT_NAME = "fs.default.name";
  String FS_PANGU_PREFIX = "fs.pangu.prefix";
  String METASERVICE_MAX_FAIL_COUNT = "metaservice.max.fail.count";
  String METASERVICE_AUTO_ADDRESS_ENABLE = "metaservice.auto.address.enable";
  /**
   * OfflineClient receives this setting by name in its constructor as a comma-separated list of
   * metadata files, classpath resources or paths.
   */
  String META_METASTORE_PRELOAD_FILE = "meta.metastore.preload.file";
  /**
   * OfflineClient sets this key to OFFLINE when it rebuilds a metadata source from a file it could
   * not deserialize directly.
   */
  String META_MODE = "meta.mode";
  String ODPS_READ_ROUTE_DEFAULT_ALGORITHM = "odps.read.route.default.algorithm";
  String ODPS_FINISH_REPLICATION_TIME_THRESHOLD = "odps.finish.replication.time.threshold";
  String ODPS_REPLICATION_WAIT_TIMEOUT = "odps.replication.wait.timeout";
  String COM_ALIYUN_ODPS_USER_NAME = "com.aliyun.odps.user.name";
  String COM_ALIYUN_ODPS_METASTORE_HEADER_TRACE_INSTANCEID = "com.aliyun.odps.metastore.header.trace.instanceid";
  String ODPS_INSTANCE_PRIORITY = "odps.instance.priority";
  String ODPS_REPLICATION_DEFAULT_CLUSTER_REPLICATED = "odps.replication.default.replicated";
  String ODPS_META_REST_ENABLE = "odps.meta.rest.enable";
  String ODPS_META_REST_URL = "odps.meta.rest.url";
  String ODPS_META_TIMEOUT = "odps.meta.timeout";


  /**
   * Returns the statistics of the named columns; OfflineClient leaves out any column with no
   * statistics, so the result can be shorter than cols and is not aligned with it by index.
   */
  List<ColumnMetaData> getTableStatistics(String projectName, String tableName, List<String> cols);
  Map<String, List<ColumnMetaData>> getPartitionsColumnStatistics(String projectName, String tableName,
                                                                  List<String> partNames, List<String> cols);
  Function getFunction(String projectName, String funcName);
  HboPlan getHBOPlan(String projectName, String hboPlanKey);
  Iterable<String> getPartitionNames(String projectName, String tableName);
  Iterable<Partition> getPartitions(String projectName, String tableName, List<String> partNames);
  Partition getPartitionWithStat(String projectName, String tableName, String partName);
  Resource getResource(String projectName, String resourceName);
  Shard getShard(String projectName, String tableName);
  Table getTableWithStat(String projectName, String tableName);
  String getClusterMetaFilePath(String projectName, String tableName, Map<String, String> partSpec);
  String getProjectSqlSetting(String project, String settingKey);

  /**
   * The 4Read lookups are the ones OfflineClient checks for data version: it throws
   * DataVersionException for a table name starting with "dataversion".
   */
  Table getTable4Read(String projectName, String tableName);
  Partition getPartition4Read(String projectName, String tableName, String partName);
  void checkTableDataVersion(Table tbl);
  void checkPartitionDataVersion(Partition part);

  /**
   * Implementations that cannot resolve write locations inherit this and the next two defaults,
   * which throw UnsupportedOperationException.
   */
  default String getTableLocation4OverWrite(String runningCluster, String projectName, String tableName,
                                            Map<String, String> partSpec) {
    throw new UnsupportedOperationException();
  }
  default String getTableLocation4Append(String runningCluster, String projectName, String tableName,
                                         Map<String, String> partSpec) {
    throw new UnsupportedOperationException();
  }
  default Long countSize(String projectName, String tableName, PartitionSpec partSpec) {
    throw new UnsupportedOperationException();
  }

  /**
   * In OfflineClient, min is inclusive and max is exclusive, both compared as partition spec
   * strings.
   */
  Iterable<Partition> getPartitionsByRange(String projectName, String tableName,
                                           String min, String max, short maxPartition, boolean force);


  void updateUserStatValue(String projectName, String tableName, String filter, String value);

  void close();

  Iterable<Partition> getPartitionsByNames(String projectName, String tableName, List<String> partNames);

  void checkPartitionsVersion(List<Partition> parts);
}
