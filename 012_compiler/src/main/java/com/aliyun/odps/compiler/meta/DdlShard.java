package com.aliyun.odps.compiler.meta;

/**
 * Hub shard settings of a table as declared by DDL.
 */
public class DdlShard implements Shard {

  private final long hubLifecycle;
  private final long shardNum;

  /**
   * Both values are stored as given, with no range check.
   */
  public DdlShard(long hubLifecycle, long shardNum) {
    this.hubLifecycle = hubLifecycle;
    this.shardNum = shardNum;
  }

  @Override
  public long getHubLifecycle() {
    return hubLifecycle;
  }

  @Override
  public long getShardNum() {
    return shardNum;
  }
}
