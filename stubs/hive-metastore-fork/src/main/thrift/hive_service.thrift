// Stand-in for the forked Hive server's Thrift service (org.apache.hadoop.hive.service) that part 005
// calls; it extends the metastore service. Generated into src/main/java like hive_metastore_fork.thrift.
namespace java org.apache.hadoop.hive.service

include "hive_metastore_fork.thrift"

exception HiveServerException {
  1: string message,
  2: i32 errorCode,
  3: string SQLState,
}

service ThriftHive extends hive_metastore_fork.ThriftHiveMetastore {
  void execute(1: string query) throws (1: HiveServerException ex),
  void batchSet(1: map<string, string> settings) throws (1: HiveServerException ex),
  void saveNewCounters(1: string counters) throws (1: HiveServerException ex),
}
