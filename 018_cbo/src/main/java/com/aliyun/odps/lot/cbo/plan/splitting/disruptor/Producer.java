/*
 * Stage contract for handing one value to the next stage.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

public interface Producer<T> {
  void produce(T t) throws InterruptedException;
}
