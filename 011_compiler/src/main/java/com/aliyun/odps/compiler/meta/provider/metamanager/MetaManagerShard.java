/*
 * Wraps a Shard, forwarding the shard count and the distribution and sort columns, and maps a
 * missing hub lifecycle to -1.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.compiler.meta.Shard;

import java.util.List;

public class MetaManagerShard implements Shard {

  private final MetaManagerOdps odps;
  private final com.aliyun.odps.compiler.meta.Shard imp;

  MetaManagerShard(MetaManagerOdps odps, com.aliyun.odps.compiler.meta.Shard imp) {
    assert odps != null;
    assert imp != null;
    this.odps = odps;
    this.imp = imp;
  }

  @Override
  public long getHubLifecycle() {
    Long hubLifecycle = imp.getHubLifecycle();
    // A null boxed lifecycle becomes -1, so the long return never unboxes null.
    if (hubLifecycle == null) {
      return -1;
    }
    return imp.getHubLifecycle();
  }

  @Override
  public long getShardNum() {
    return imp.getShardNum();
  }

  @Override
  public List<String> getDistributeCols() {
    return imp.getDistributeCols();
  }

  @Override
  public List<String> getSortCols() {
    return imp.getSortCols();
  }
}
