/*
 * Mutable shard layout of a table: hub lifecycle, shard count, and the distribution and sort
 * columns. copy clones the layout for another model.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.Shard;

import java.util.List;

public class ShardModel implements Shard, Model<ShardModel> {
  /**
   * -1 until set. By contrast, shardNum starts at 0 and both column lists start as null.
   */
  private long hubLifecycle = -1;
  private long shardNum;
  private List<String> distributeCols;
  private List<String> sortCols;

  public void setHubLifecycle(long hubLifecycle) {
    this.hubLifecycle = hubLifecycle;
  }

  public void setShardNum(long shardNum) {
    this.shardNum = shardNum;
  }

  public void setDistributeCols(List<String> distributeCols) {
    this.distributeCols = distributeCols;
  }

  public void setSortCols(List<String> sortCols) {
    this.sortCols = sortCols;
  }

  @Override
  public long getHubLifecycle() {
    return hubLifecycle;
  }

  @Override
  public long getShardNum() {
    return shardNum;
  }

  @Override
  public List<String> getDistributeCols() {
    return distributeCols;
  }

  @Override
  public List<String> getSortCols() {
    return sortCols;
  }

  @Override
  public ShardModel copy() {
    // The copy shares the two column lists, so editing a list through one model changes the other.
    // Replacing a list with a setter affects only that model.
    ShardModel n = new ShardModel();
    n.hubLifecycle = hubLifecycle;
    n.shardNum = shardNum;
    n.distributeCols = distributeCols;
    n.sortCols = sortCols;
    return n;
  }
}
