package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of the splitting stages after the instance they work for, so a thread dump
 * tells which query they belong to. The threads are daemons: a stuck stage does not keep the
 * process alive.
 */
public class DisruptorThreadFactory implements ThreadFactory {
  private final String prefix;
  private final AtomicInteger count = new AtomicInteger();

  public DisruptorThreadFactory(String instanceId) {
    // A null instance id gives names like "split-1"; otherwise they look like "split-<id>-1".
    this.prefix = "split-" + (instanceId == null ? "" : instanceId + "-");
  }

  @Override
  public Thread newThread(Runnable r) {
    // Numbers start at 1 and count per factory; the atomic counter keeps them unique across
    // threads.
    Thread thread = new Thread(r, prefix + count.incrementAndGet());
    thread.setDaemon(true);
    return thread;
  }
}
