/*
 * Takes DataInfo, emits DataBlock arrays; spill flushes buffered blocks, finally when last.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

public interface Splitter extends Consumer<DataInfo>, Producer<DataBlock[]> {
  void spill(boolean last) throws InterruptedException;
}
