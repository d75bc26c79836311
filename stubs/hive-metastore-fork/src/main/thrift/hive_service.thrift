// Stand-in for the forked Hive server's Thrift service (org.apache.hadoop.hive.service) that part 005
// calls: only batchSet. Generated into src/main/java like hive_metastore_fork.thrift.
namespace java org.apache.hadoop.hive.service

exception HiveServerException {
  1: string message,
  2: i32 errorCode,
  3: string SQLState,
}

service ThriftHive {
  void batchSet(1: map<string, string> settings) throws (1: HiveServerException ex),
}
