/*
 * One output split: an array of data blocks plus the group it belongs to. The no-arg constructor
 * and setters serve the ring buffer, which preallocates events and refills them in place. The
 * array constructor copies the array, while setBlocks keeps the caller's array. DUMMY is a shared
 * split holding one zero-length block, getSize sums block lengths, and getSplitInfos lists each
 * block's toString.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public final class InputSplit {
  private static final String DUMMY_INTPU_URL = "pangu://dummy_input";
  private static final DataBlock[] DUMMY_DATABLOCK = new DataBlock[] {
    new FileDataBlock(new DataInfo(DUMMY_INTPU_URL, 0l), 0, 0)
  };
  public static final InputSplit DUMMY = new InputSplit(DUMMY_DATABLOCK);

  private DataBlock[] blocks;
  private String group;

  public InputSplit() {
  }

  public InputSplit(DataBlock[] blocks, String group) {
    this.blocks = Arrays.copyOf(blocks, blocks.length);
    this.group = group;
  }

  public InputSplit(DataBlock[] blocks) {
    this(blocks, null);
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public long getSize() {
    assert (blocks != null);
    long size = 0;
    for (DataBlock block : blocks) {
      size += block.getLength();
    }
    return size;
  }

  public List<String> getSplitInfos() {
    List<String> indexes = Lists.newArrayList();
    for (DataBlock block: blocks) {
      indexes.add(block.toString());
    }
    return indexes;
  }

  public DataBlock[] getBlocks() {
    return blocks;
  }

  public void setBlocks(DataBlock[] blocks) {
    this.blocks = blocks;
  }

}
