/*
 * Cuts file data infos into input splits as the single splitter stage of the pipeline. Each file
 * is first carved into whole splitSize blocks that go straight out, and the remainder is parked in
 * a per-group buffer. When that buffer fills, or the poison URI ends a group, spill packs buffered
 * blocks into splits of at most blockSize blocks. onEvent selects the group's buffer before each
 * consume, so currentGroup and buffer are shared state and one instance must see events serially.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

import com.aliyun.odps.lot.cbo.plan.splitting.Constants;
import com.aliyun.odps.lot.cbo.plan.splitting.SplitterContext;
import com.aliyun.odps.lot.cbo.plan.splitting.SplittingUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lmax.disruptor.LifecycleAware;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.WorkHandler;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DisruptorSplitter implements Splitter, WorkHandler<DataInfo>, LifecycleAware {
  private final static Log LOG = LogFactory.getLog(DisruptorSplitter.class);
  /**
   * Pending remainder blocks per group, kept until spilled; an entry is dropped when its group's
   * final spill runs.
   */
  private Map<String, LinkedList<DataBlock>> bufferMap = Maps.newHashMap();
  protected final long splitSize;
  protected final int blockSize;
  private final int bufferSize;
  private AtomicInteger counter = new AtomicInteger(0);
  private final RingBuffer<InputSplit> splits;
  private String currentGroup;
  private LinkedList<DataBlock> buffer;


  public DisruptorSplitter(RingBuffer<InputSplit> splits, SplitterContext context) {
    this.splits = splits;
    this.splitSize = context.getSplitSize();
    if (this.splitSize <= 0) {
      throw new RuntimeException("Invalid split size: " + String.valueOf(this.splitSize));
    }
    this.blockSize = context.getBlockSize();
    if (this.blockSize <= 0) {
      throw new RuntimeException("Invalid block size: " + String.valueOf(this.blockSize));
    }

    // Doubling Integer.MAX_VALUE would overflow int, so a fixed 10240 is used then; otherwise
    // blockSize 100 gives a buffer of 200.
    if (this.blockSize == Integer.MAX_VALUE) {
      this.bufferSize = 10 * 1024;
    } else {
      this.bufferSize = this.blockSize * 2;
    }
  }

  @Override
  public void spill(boolean last) {
    // An unbounded split size means sizes are ignored and blocks are packed by count, in runs of
    // blockSize from the head. The last spill sends whatever remains as one split.
    if (splitSize == Long.MAX_VALUE) {
      for (int i = 0; i + blockSize < buffer.size(); i += blockSize) {
        List<DataBlock> blocks = Lists.newArrayList();
        for (int j = 0; j < blockSize; ++j) {
          blocks.add(buffer.remove());
        }
        DataBlock[] dataBlocks = new DataBlock[blocks.size()];
        blocks.toArray(dataBlocks);
        produce(dataBlocks);
      }
      if (last) {
        if (!buffer.isEmpty()) {
          DataBlock[] tail = new DataBlock[buffer.size()];
          buffer.toArray(tail);
          produce(tail);
          buffer.clear();
        }
        bufferMap.remove(currentGroup);
      }
      return;
    }
    //step 1 : sort by size DESC
    Collections.sort(buffer, (o1, o2) -> Long.compare(o2.getLength(), o1.getLength()));
    // step 2: sum size
    double totalSize = 0;
    for (int i = 0; i < buffer.size(); ++i) {
      totalSize += buffer.get(i).getLength();
    }
    //step 3: merge by group
    List<List<Long>> groups = Lists.newLinkedList();
    List<List<Long>> buildGroups = Lists.newLinkedList();
    // Bins target half a split each. With splitSize 256 MB and 300 MB buffered, ceil(300 / 128)
    // gives 3; a zero total gives 0, which is raised to 1.
    int nGroup = (int) Math.ceil(totalSize / (splitSize / 2));
    if (nGroup == 0) {
      nGroup = 1;
    } else if (nGroup > Constants.SPLIT_GROUP_MAX) {
      throw new RuntimeException("Too much group: " + String.valueOf(nGroup) + ", totalSize: " + String.valueOf(totalSize) + ", splitSize: " + String.valueOf(splitSize));
    }
    for (int i = 0; i < nGroup; ++i) {
      // Element 0 of each bin is its running byte total; later elements are buffer indices.
      buildGroups.add(Lists.newArrayList(0L));
    }
    for (int i = 0; i < buffer.size(); ++i) {
      // Blocks go out in a snake order so the largest ones spread across bins. With 3 bins,
      // positions 0,1,2 go to bins 0,1,2 and 3,4,5 to bins 2,1,0; the bin count shrinks as bins
      // close, shifting the pattern.
      int groupIdx = i % buildGroups.size();
      int iter = i / buildGroups.size();
      if (iter % 2 == 1) {
        groupIdx = buildGroups.size() - 1 - groupIdx;
      }
      List<Long> group = buildGroups.get(groupIdx);
      group.set(0, group.get(0) + buffer.get(i).getLength());
      group.add(Long.valueOf(i));
      // A bin past half a split is closed; in a non-final spill the first closed bin ends the
      // distribution.
      if (group.get(0) > splitSize / 2) {
        groups.add(group);
        buildGroups.remove(groupIdx);
        if(!last){
          break;
        }
      }
    }
    // Open bins follow the closed ones, so in a non-final spill a closed bin, when one exists, is
    // the one emitted.
    groups.addAll(buildGroups);
    //step 4: produce
    List<DataBlock> lastGroup = Lists.newArrayList();
    for (List<Long> g : groups) {
      lastGroup.clear();
      // Indices in a bin rise in the order added, so walking backwards removes higher positions
      // first and the lower indices still point at the right blocks.
      for (int i = g.size() - 1; i > 0; --i) {
        lastGroup.add(buffer.get(g.get(i).intValue()));
        if(!last){
          buffer.remove(g.get(i).intValue());
        }
        if (lastGroup.size() >= blockSize) {
          produce(lastGroup.toArray(new DataBlock[lastGroup.size()]));
          lastGroup.clear();
        }
      }
      if (!lastGroup.isEmpty()) {
        produce(lastGroup.toArray(new DataBlock[lastGroup.size()]));
      }
      // A non-final spill emits only the first bin and leaves the rest buffered. The final spill
      // emits every bin and discards the buffer by dropping its map entry.
      if(!last){
        break;
      }
    }
    if(last){
      bufferMap.remove(currentGroup);
    }
  }

  @Override
  public void produce(DataBlock[] dataBlocks) {
    // next waits for a free slot when the split ring is full, so a slow dumper throttles the
    // splitter.
    long seq = splits.next();
    try {
      InputSplit event = splits.get(seq);
      // The ring's event object is reused and keeps a reference to this array, not a copy.
      event.setBlocks(dataBlocks);
      event.setGroup(currentGroup);
    } finally {
      // Publishing in finally releases the claimed slot even if filling it throws, so downstream
      // is not left waiting on an unpublished sequence.
      splits.publish(seq);
    }
  }


  @Override
  public void consume(DataInfo dataInfo) {
    // Reference comparison: only the POISON_URI constant itself ends the group and triggers the
    // final spill.
    if (dataInfo.getUri() == SplittingUtils.POISON_URI) {
      spill(true);
      return;
    }
    //step 1: split
    long offset = 0;
    // With splitSize 128 and a 300-byte file, this emits [0,128) and [128,256) and leaves 44 bytes
    // at offset 256 for the buffer; a 256-byte file leaves nothing to buffer.
    while ((offset + splitSize) <= dataInfo.getSize()) {
      produce(new DataBlock[]{new FileDataBlock(dataInfo, offset, splitSize)});
      offset = offset + splitSize;
    }
    //step 2: merge
    if ((dataInfo.getSize() - offset) > 0 || offset == 0) {
      // A full buffer is spilled before adding, so the new block lands after room is made.
      if (buffer.size() == bufferSize) {
        spill(false);
      }
      buffer.add(new FileDataBlock(dataInfo, offset, dataInfo.getSize() - offset));
    }
  }

  @Override
  public void onEvent(DataInfo event) throws Exception {
    // Must run before consume, which reads buffer and currentGroup.
    switchBuffer(event.getGroup());
    consume(event);
    // Counts handled events for the shutdown debug log only.
    counter.incrementAndGet();
  }

  private void switchBuffer(String group) {
    currentGroup = group;
    buffer = bufferMap.get(group);
    if (buffer == null) {
      buffer = Lists.newLinkedList();
      bufferMap.put(group, buffer);
    }
  }

  public void onStart() {
    if (LOG.isDebugEnabled())
      LOG.debug("onStart splitter");
  }

  public void onShutdown() {
    if (LOG.isDebugEnabled())
      LOG.debug("onShutdown splitter: " + counter.get());
  }

}
