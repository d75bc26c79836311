/*
 * Turns a stream of CacheDataInfo items into CacheInputSplits, each tagged with a machine name.
 * Without page mode, every item becomes its own one-block split. In page mode, items are buffered.
 * The buffer is flushed into one split when the machine changes, when it reaches blockSize, or, if
 * per-group mode is on, when the group changes. If the buffer is empty, spill falls back to the
 * parent.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import com.aliyun.odps.lot.cbo.plan.splitting.impl.CacheFileDataBlock;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;

public class CacheStreamableSplitter extends StreamableSplitter {
  /**
   * These hold the machine and group of the items now buffered. Empty means no item has been seen
   * yet.
   */
  protected String currentMachine = "";
  protected String currentGroup = "";

  protected boolean splitCacheByPage;
  private boolean splitCacheByPagePerGroup;

  public CacheStreamableSplitter(SplitterContext ctx) {
    super(ctx);
    splitCacheByPage =
        Boolean.parseBoolean(ctx.getProperties().getOrDefault(
            "odps.sql.session.split.cache.by.page", "false"));
    if (splitCacheByPage) {
      // Page mode replaces the inherited buffer with a LinkedBlockingQueue. Its default capacity
      // is Integer.MAX_VALUE, so it is effectively unbounded.
      this.buffer = new LinkedBlockingQueue<>();
    }

    splitCacheByPagePerGroup =
        Boolean.parseBoolean(ctx.getProperties().getOrDefault(
            "odps.sql.session.split.cache.by.page.pergroup", "false"));
  }

  @Override
  public void produce(DataBlock[] blocks) {
    // The split is tagged with the machine current at produce time, so in page mode
    // currentMachine must be updated only after a spill.
    InputSplit split = new CacheInputSplit(blocks, currentMachine);
    products.offer(split);
  }

  @Override
  public void consume(DataInfo info) {
    assert info instanceof CacheDataInfo;
    String nextMachine = ((CacheDataInfo) info).getMachine();
    String nextGroup = ((CacheDataInfo) info).getGroupName();

    // The first item seeds the current machine and group, so it never counts as a change.
    if (StringUtils.isEmpty(currentMachine)) {
      currentMachine = nextMachine;
    }

    if (StringUtils.isEmpty(currentGroup)) {
      currentGroup = nextGroup;
    }

    // Example: with blockSize 2 and three items on machine A, the first two are buffered. When the
    // third arrives, the buffer size is 2, so a two-block split tagged A is produced before that
    // item is buffered.
    if (splitCacheByPage

        && (!currentMachine.equals(nextMachine) || buffer.size() >= blockSize ||
            (splitCacheByPagePerGroup && !currentGroup.equals(nextGroup)))) {
      spill(true);
      currentMachine = nextMachine;
      currentGroup = nextGroup;
    }
    if (splitCacheByPage) {
      buffer.offer(new CacheFileDataBlock(info));
    } else {
      // The machine is updated before produce, so each single-block split carries its own item's
      // machine.
      currentMachine = nextMachine;
      produce(new DataBlock[] { new CacheFileDataBlock(info) });
    }
  }

  @Override
  public void spill(boolean all) {
    // Flushing turns the whole buffer into one split and clears it. An empty buffer in page mode,
    // or any call outside page mode, goes to the parent instead.
    if (splitCacheByPage && !buffer.isEmpty()) {
      produce((DataBlock[]) buffer.toArray(new DataBlock[buffer.size()]));
      buffer.clear();
      return;
    }
    super.spill(all);
  }
}
