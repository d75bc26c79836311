package com.aliyun.odps.lot.cbo.plan.splitting;

import com.aliyun.odps.lot.cbo.plan.splitting.impl.FileDataBlock;
import com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * {@link Splitter} which receives {@link DataInfo}s one by one and dose not know how many
 * {@link DataInfo}s there will be.
 * 
 * <p>
 * A {@link DataInfo} is cut into as many {@link FileDataBlock}s of the split size as possible,
 * each producing an {@link InputSplit} directly. The remainder is kept in a bounded buffer, and
 * buffered blocks are grouped into one {@link InputSplit} once their total length reaches the
 * split size or their count reaches the block size.
 */
public class StreamableSplitter implements Splitter {
  protected final int bufferSize;
  protected Queue<InputSplit> products;
  protected Queue<DataBlock> buffer;
  protected long splitSize;
  protected int blockSize;

  public StreamableSplitter(SplitterContext ctx) {
    splitSize = ctx.getSplitSize();
    blockSize = ctx.getBlockSize();
    // The buffer holds two block groups, so a forced spill always has at least blockSize blocks to
    // group.
    bufferSize = blockSize * 2;
    buffer = new ArrayBlockingQueue<DataBlock>(bufferSize);
    // Unbounded, since one large file may cut into any number of splits in a single consume.
    products = new ArrayDeque<>();
  }
  
  @Override
  public void produce(DataBlock[] blocks) {
    InputSplit split = new InputSplit(blocks);
    products.offer(split);
  }

  @Override
  public void consume(DataInfo info) {
    long offset = 0;
    // Example: with splitSize 100 and size 250, this emits [0,100) and [100,200), then buffers the
    // 50-byte tail at offset 200.
    while (offset + splitSize <= info.getSize()) {
      produce(new DataBlock[] {new FileDataBlock(info, offset, splitSize)});
      offset += splitSize;
    }

    // Zero-size files are still buffered (offset == 0) so they appear in some split. Files that
    // are an exact multiple of splitSize leave nothing behind.
    if (info.getSize() - offset > 0 || offset == 0) {
      if (buffer.size() == bufferSize) {
        spill(false);
      }
      buffer.offer(new FileDataBlock(info, offset, info.getSize() - offset));
    }

  }

  @Override
  public void spill(boolean all) {
    long dataSize = 0;
    List<DataBlock> blocks = Lists.newArrayList();
    int count = 0;

    // A partial spill needs at least one full group of blockSize blocks; with fewer it does
    // nothing.
    if (!all && buffer.size() < blockSize) {
      return;
    }

    while (!buffer.isEmpty()) {
      DataBlock block = buffer.poll();
      blocks.add(block);
      dataSize += block.getLength();
      count++;

      if (dataSize >= splitSize || count >= blockSize) {
        produce(blocks.toArray(new DataBlock[blocks.size()]));
        blocks.clear();
        dataSize = 0;
        count = 0;
        // A partial spill emits only one group, freeing room in the buffer without draining it.
        if (!all) {
          return;
        }
      }
    }

    if (blocks.isEmpty()) {
      return;
    }

    // A partial spill leaves no leftover here. It returns early once a group forms, and the guard
    // above ensures one always forms, so only the final flush emits an undersized group.
    if (all) {
      produce(blocks.toArray(new DataBlock[blocks.size()]));
    }
  }

  /**
   * Lazy: DataInfos are consumed only as far as needed to have a split ready. The returned
   * Iterable always hands back the same single iterator.
   */
  public Iterable<InputSplit> getSplits(Iterable<DataInfo> infos) {
    final Iterator<DataInfo> inputItr = infos.iterator();
    final Iterator<InputSplit> itr = new Iterator<InputSplit>() {

      private void drain() {
        while (products.isEmpty() && inputItr.hasNext()) {
          consume(inputItr.next());
        }

        if (products.isEmpty()) {
          // Input is exhausted with nothing produced, so the buffered remainders are flushed. The
          // buffer is then empty, so repeating this is harmless.
          spill(true);
        }
      }

      @Override
      public boolean hasNext() {
        if (products.isEmpty()) {
          drain();
        }
        return !products.isEmpty();
      }

      @Override
      public InputSplit next() {

        if (products.isEmpty()) {
          drain();
        }

        if (products.isEmpty()) {
          throw new NoSuchElementException();
        }

        return products.poll();
      }
    };

    return new Iterable<InputSplit>() {
      @Override
      public Iterator<InputSplit> iterator() {
        return itr;
      }
    };

  }
}
