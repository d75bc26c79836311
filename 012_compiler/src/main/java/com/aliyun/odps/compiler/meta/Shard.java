/*
 * Sharding settings: hub lifecycle and shard count, with optional distribution and sort columns.
 */
package com.aliyun.odps.compiler.meta;

import java.util.List;

public interface Shard {

  long getHubLifecycle();

  long getShardNum();
  /**
   * Implementers that override neither this nor getSortCols throw UnsupportedOperationException.
   */
  default List<String> getDistributeCols() {
    throw new UnsupportedOperationException();
  }
  default List<String> getSortCols() {
    throw new UnsupportedOperationException();
  }
}
