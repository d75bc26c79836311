package com.aliyun.odps.lot.cbo.plan.splitting;

/**
 * Emits items of type T downstream; produce may be interrupted.
 */
public interface Producer<T> {
  void produce(T data) throws InterruptedException;
}
