/*
 * Buffers every data block from the written splits and lays them out only on close. With
 * enforcedParallelism -1, each block becomes its own split in arrival order. Otherwise
 * enforcedParallelism slots are filled by block id, repeating every bucketNum slots, and unfilled
 * slots stay InputSplit.DUMMY. The splits then go to a delegate writer, which is closed last.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.io;

import com.aliyun.odps.fs.Path;
import com.aliyun.odps.lot.cbo.plan.splitting.DataSourceDesc;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataBlock;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.InputSplit;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ClusterSplitWriter implements SplitWriter {

  private int enforcedParallelism;
  private int bucketNum;
  private SplitWriter writer;

  private String taskId;
  private String dataSourceId;
  private String dumpDir;

  public ClusterSplitWriter(int enforcedParallelism, int bucketNum,
                            String taskId, String dataSourceId, String dumpDir) {
    this.enforcedParallelism = enforcedParallelism;
    this.bucketNum = bucketNum;
    try {
      // The delegate is built for the Pangu scheme from the task, data source and dump directory.
      this.writer = SplitWriterFactory.create(taskId, dataSourceId, dumpDir, DataSourceDesc.Scheme.PANGU);
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public ClusterSplitWriter(int enforcedParallelism, int bucketNum, SplitWriter writer) {
    this.enforcedParallelism = enforcedParallelism;
    this.bucketNum = bucketNum;
    this.writer = writer;
  }

  /**
   * Holds blocks from all write calls until close; nothing reaches the delegate before then.
   */
  List<DataBlock> buckets = Lists.newArrayList();

  @Override
  public void write(InputSplit inputSplit) throws IOException {
    // 将该split的datablock插入到buckets里，等待close时统一分配
    DataBlock[] dataBlocks = inputSplit.getBlocks();
    for (DataBlock block : dataBlocks) {
      buckets.add(block);
    }
  }

  @Override
  public void close() throws IOException {
    List<InputSplit> inputSplits = Lists.newArrayList();
    if (enforcedParallelism == -1) {
      for (DataBlock bucket : buckets) {
        InputSplit split = new InputSplit();
        split.setBlocks(new DataBlock[]{bucket});
        split.setGroup("");
        inputSplits.add(split);
      }
    } else {
      // 先分配空的，然后按bucketNum步长把各bucket填入对应位置
      for (int i = 0; i < enforcedParallelism; i++) {
        inputSplits.add(InputSplit.DUMMY);
      }

      for (DataBlock bucket : buckets) {
        String[] t = new Path(bucket.getUri()).getName().split("_");
        // The id is the number after the last underscore of the file name, so "part_3" gives 3; a
        // non-numeric tail throws NumberFormatException.
        int id = Integer.parseInt(t[t.length - 1]);

        InputSplit split = new InputSplit();
        split.setBlocks(new DataBlock[]{bucket});
        split.setGroup("");
        // With 5 slots and bucketNum 2, id 0 fills slots 0, 2 and 4 and id 1 fills 1 and 3; an id
        // at or past the slot count fills none, and a later block with the same id overwrites
        // earlier ones.
        for (int i = id; i < enforcedParallelism; i = i + bucketNum) {
          inputSplits.set(i, split);
        }
      }
    }

    for (InputSplit split : inputSplits) {
      writer.write(split);
    }

    writer.close();
  }
}
