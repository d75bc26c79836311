package com.aliyun.odps.lot.cbo.plan.splitting;

/**
 * Receives items of type T one at a time; consume may be interrupted.
 */
public interface Consumer<T> {
  void consume(T data) throws InterruptedException;
}
