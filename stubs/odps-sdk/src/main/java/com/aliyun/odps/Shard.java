/* Stand-in for the service SDK's table sharding description (shard count, hash and sort columns). */
package com.aliyun.odps;

import java.util.List;

public class Shard {
  private final long shardNum;
  private final List<String> hashColumnNames;
  private final List<String> sortColumnNames;

  public Shard(long shardNum, List<String> hashColumnNames, List<String> sortColumnNames) {
    this.shardNum = shardNum;
    this.hashColumnNames = hashColumnNames;
    this.sortColumnNames = sortColumnNames;
  }

  public long getShardNum() {
    return shardNum;
  }

  public List<String> getSortColumnNames() {
    return sortColumnNames;
  }

  /** Lifecycle of the table's hub data in days; -1, as the local warehouse has no hub. */
  public long getHubLifecycle() {
    return -1;
  }
}
