package com.aliyun.odps.lot.cbo.plan.splitting;

import com.aliyun.odps.lot.cbo.plan.splitting.impl.FileDataBlock;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Groups DataBlocks into one unit of input with an optional group label. Its size is the sum of
 * block lengths, and its split infos are the blocks' toString texts.
 */
public class InputSplit {
  private static final String DUMMY_INTPU_URL = "pangu://dummy_input";
  /**
   * DUMMY is a shared placeholder split holding one zero-length block on a dummy pangu uri.
   */
  private static final DataBlock[] DUMMY_DATABLOCK =
      new DataBlock[] { new FileDataBlock(new DataInfo(DUMMY_INTPU_URL, 0), 0, 0) };
  public static final InputSplit DUMMY = new InputSplit(DUMMY_DATABLOCK);

  private DataBlock[] blocks;
  private String group;

  public InputSplit() {
  }

  public InputSplit(DataBlock[] blocks) {
    // The constructor copies the array, while getBlocks and setBlocks share the array with the
    // caller.
    this.blocks = Arrays.copyOf(blocks, blocks.length);
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public long getSize() {
    // A split made with the no-arg constructor needs setBlocks first. Otherwise the loop over null
    // blocks throws NullPointerException when assertions are off.
    assert blocks != null;
    long size = 0;
    for (DataBlock block : blocks) {
      size += block.getLength();
    }
    return size;
  }

  public List<String> getSplitInfos() {
    List<String> indexes = Lists.newArrayList();
    for (DataBlock block : blocks) {
      indexes.add(block.toString());
    }
    return indexes;
  }

  public DataBlock[] getBlocks() {
    return this.blocks;
  }

  public void setBlocks(DataBlock[] blocks) {
    this.blocks = blocks;
  }
}
