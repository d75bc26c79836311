// Stand-in for the metastore fork's Thrift API (org.apache.hadoop.hive.metastore.api and
// org.apache.hadoop.hive.service) that parts 005, 006 and 019 call: written from their callers,
// only the types, fields and calls they use. The Java in src/main/java is generated from it:
//   thrift -out src/main/java --gen java:generated_annotations=suppress src/main/thrift/hive_metastore_fork.thrift
namespace java org.apache.hadoop.hive.metastore.api

enum ResponseCode {
  Success = 0,
  Unknown = 1,
  MetaException = 2,
  NoSuchObjectException = 3,
  NoSuchFunctionException = 4,
  NoSuchResourceException = 5,
  NoSuchShardException = 6,
  InvalidOperationException = 7,
  AlreadyExistsException = 8,
}

enum SearchMode {
  EXACT = 0,
  RANGE = 1,
}

enum OperationType {
  GET_OBJECT_COMMITED_FILES = 1,
}

struct FieldSchema {
  1: string name,
  2: string type,
  3: string comment,
  4: string id,
  5: optional bool nullable,
  6: optional string defaultValue,
}

struct Order {
  1: string col,
  2: i32 order,
}

struct SerDeInfo {
  1: string name,
  2: string serializationLib,
  3: map<string, string> parameters,
}

struct StorageDescriptor {
  1: list<FieldSchema> cols,
  2: string location,
  3: string inputFormat,
  4: string outputFormat,
  5: bool compressed,
  6: i32 numBuckets,
  7: SerDeInfo serdeInfo,
  8: list<string> bucketCols,
  9: list<Order> sortCols,
  10: map<string, string> parameters,
  11: list<i32> bucketColOrders,
}

struct PathVersion {
  1: i64 majorVersion,
  2: i64 minorVersion,
}

struct DataVersion {
  1: string lsn,
  2: string txId,
  3: PathVersion pathVersion,
}

struct ReplicaVersion {
  1: map<string, DataVersion> replicaVersion,
}

struct ClusterVersion {
  1: string clusterName,
  2: DataVersion version,
  3: optional ReplicaVersion replicaVersion,
}

struct Shard {
  1: list<i64> ids,
  2: list<string> distributeCols,
  3: list<string> sortCols,
  4: i64 shardNum,
}

struct Table {
  1: string tableName,
  2: string dbName,
  3: string owner,
  4: i32 createTime,
  5: i32 lastAccessTime,
  6: i32 retention,
  7: StorageDescriptor sd,
  8: list<FieldSchema> partitionKeys,
  9: map<string, string> parameters,
  10: string viewOriginalText,
  11: string viewExpandedText,
  12: string tableType,
  13: string tableId,
  14: optional ClusterVersion clusterVersion,
  15: optional Shard shard,
}

struct Partition {
  1: list<string> values,
  2: string dbName,
  3: string tableName,
  4: i32 createTime,
  5: i32 lastAccessTime,
  6: StorageDescriptor sd,
  7: map<string, string> parameters,
  8: string partitionName,
  9: string partitionId,
  10: optional ClusterVersion clusterVersion,
}

struct ColumnStatisticsDesc {
  1: bool isTblLevel,
  2: string dbName,
  3: string tableName,
  4: optional string partName,
  5: optional i64 lastAnalyzed,
}

struct ColumnStatisticsObj {
  1: string colName,
  2: string colType,
  3: binary statsData,
  4: list<string> combinedColNames,
}

struct ColumnStatistics {
  1: ColumnStatisticsDesc statsDesc,
  2: list<ColumnStatisticsObj> statsObj,
}

struct ColumnStatsKey {
  1: string colName,
  2: string colId,
  3: optional string objectName,
  4: optional string objectId,
  5: optional DataVersion version,
}

struct ColumnStatsValue {
  1: ColumnStatsKey key,
  2: binary value,
  3: optional list<string> cols,
}

struct ColumnStatsRecord {
  1: string partName,
  2: list<ColumnStatsValue> values,
  3: optional ColumnStatsKey key,
}

struct ExtendedStats {
  1: string dbName,
  2: string tableName,
  3: list<ColumnStatsValue> tblColumnStatsValue,
  4: list<ColumnStatsRecord> ptColumnStats,
  5: optional string tableId,
  6: optional string mode,
  7: optional string op,
  8: optional string statsMetaFilePath,
  9: optional DataVersion tblDataVersion,
}

struct TableStatsRequest {
  1: string dbName,
  2: string tblName,
  3: list<string> colNames,
}

struct TableStatsResult {
  1: list<ColumnStatisticsObj> tableStats,
}

struct PartitionsStatsRequest {
  1: string dbName,
  2: string tblName,
  3: list<string> colNames,
  4: list<string> partNames,
}

struct PartitionsStatsResult {
  1: map<string, list<ColumnStatisticsObj>> partStats,
}

struct Resource {
  1: string name,
  2: string dbName,
  3: string type,
  4: string creator,
  5: i64 createTime,
  6: i64 lastModifyTime,
  7: string comment,
  8: map<string, string> extendCol,
  9: string storageDesc,
}

struct Function {
  1: string fAlias,
  2: string project,
  3: string clazz,
  4: string owner,
  5: i64 creationTime,
  6: i64 lastModifiedTime,
  7: list<Resource> dependResources,
}

struct StorageLocation {
  1: string dbLocation,
}

struct FileMeta {
  1: string path,
  2: i64 size,
}

struct RequestHeader {
  1: string operationType,
  2: string user,
  3: map<string, string> infos,
}

struct GetObjectCommitedFilesRequest {
  1: string cluster,
  2: string dbName,
  3: string tableName,
  4: optional map<string, string> partSpec,
  5: string token,
}

struct GetObjectCommitedFilesResponse {
  1: map<string, list<FileMeta>> fileList,
  2: string token,
}

struct MetastoreRequest {
  1: optional RequestHeader requestHeader,
  2: OperationType operationType,
  3: optional GetObjectCommitedFilesRequest getObjectCommitedFiles,
}

struct MetastoreResponse {
  1: ResponseCode responseCode,
  2: string responseMessage,
  3: optional GetObjectCommitedFilesResponse getObjectCommitedFiles,
}

exception MetaException {
  1: string message,
}

exception NoSuchObjectException {
  1: string message,
}

exception NoSuchFunctionException {
  1: string message,
}

exception NoSuchResourceException {
  1: string message,
}

exception NoSuchShardException {
  1: string message,
}

service ThriftOdpsMetastore {
  MetastoreResponse process(1: MetastoreRequest request) throws (1: MetaException o1),
}

service ThriftHiveMetastore {
  Table get_table_with_stat(1: string dbName, 2: string tblName, 3: string version) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  Table get_table_4_read(1: string dbName, 2: string tblName, 3: string version) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  Partition get_partition_with_stat(1: string dbName, 2: string tblName, 3: string partName) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  Partition get_partition_4_read(1: string dbName, 2: string tblName, 3: list<string> partVals) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  list<string> get_partition_names(1: string dbName, 2: string tblName, 3: i16 maxParts) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  list<Partition> get_partitions_by_names(1: string dbName, 2: string tblName, 3: list<string> names) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  list<Partition> get_partitions_by_names_with_mode(1: string dbName, 2: string tblName, 3: list<string> names, 4: bool withStat, 5: SearchMode mode) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  list<Partition> get_partitions_by_range(1: string dbName, 2: string tblName, 3: string min, 4: string max, 5: i16 maxParts, 6: bool force) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  TableStatsResult get_table_statistics_req(1: TableStatsRequest request) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  PartitionsStatsResult get_partitions_column_statistics_req(1: PartitionsStatsRequest request) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  bool update_table_column_statistics(1: ColumnStatistics stats) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  bool update_partition_column_statistics(1: ColumnStatistics stats) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  Function get_function_info(1: string dbName, 2: string funcName, 3: bool withResources) throws (1: MetaException o1, 2: NoSuchFunctionException o2),
  Resource get_resource_info(1: string dbName, 2: string resourceName) throws (1: MetaException o1, 2: NoSuchResourceException o2),
  Shard get_shard(1: string dbName, 2: string tblName) throws (1: MetaException o1, 2: NoSuchShardException o2),
  string get_hbo_plan(1: string dbName, 2: string planKey) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  string get_cluster_meta_file_path(1: string dbName, 2: string tblName, 3: map<string, string> partSpec) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  string get_project_sql_setting(1: string dbName, 2: string key) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  void check_table_version(1: Table tbl) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  void check_partition_version(1: Partition part) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  void check_partitions_version(1: list<Partition> parts) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  void update_stat_value(1: string dbName, 2: string tblName, 3: string partName, 4: string value) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  StorageLocation get_partition_location(1: string cluster, 2: string dbName, 3: string tblName, 4: map<string, string> partSpec, 5: bool overwrite) throws (1: MetaException o1, 2: NoSuchObjectException o2),
}

// The catalog service: statistics counted over a table's or a partition's data.
service ThriftCatalog {
  map<string, string> count_table_stats(1: string dbName, 2: string tblName, 3: bool forceUpdate, 4: map<string, string> context) throws (1: MetaException o1, 2: NoSuchObjectException o2),
  map<string, string> count_partition_stats(1: string dbName, 2: string tblName, 3: string partName, 4: bool forceUpdate, 5: map<string, string> context) throws (1: MetaException o1, 2: NoSuchObjectException o2),
}
