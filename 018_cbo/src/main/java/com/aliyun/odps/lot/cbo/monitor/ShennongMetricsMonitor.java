package com.aliyun.odps.lot.cbo.monitor;

/**
 * Sends the optimizer's counters to the service's native counters.
 */
public class ShennongMetricsMonitor implements MetricsMonitor {

  @Override
  public void increment(String name, long value) {
    // Adds value to the native counter of that name.
    ShenNongCounterJni.constAddCounter(name, value);
  }

  @Override
  public void reset(String name, long value) {
    // Sets the native counter to value instead of adding to it.
    ShenNongCounterJni.constSetCounter(name, value);
  }

  @Override
  public void close() {
  }
}
