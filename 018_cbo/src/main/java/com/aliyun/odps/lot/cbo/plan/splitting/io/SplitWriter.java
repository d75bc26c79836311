package com.aliyun.odps.lot.cbo.plan.splitting.io;

import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.InputSplit;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes the input splits of one data source to the split info files.
 */
public interface SplitWriter extends Closeable {
  void write(InputSplit inputSplit) throws IOException;
}
