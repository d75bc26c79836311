/*
 * Mutable running byte offset into split data, shared by a writer's outputs across splits.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.io;

public class OutputContext {
  private long splitDataOffset = 0;

  public long getSplitDataOffset() {
    return splitDataOffset;
  }

  public void setSplitDataOffset(long splitDataOffset) {
    this.splitDataOffset = splitDataOffset;
  }
}
