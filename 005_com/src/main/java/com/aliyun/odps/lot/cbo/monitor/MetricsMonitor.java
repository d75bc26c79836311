package com.aliyun.odps.lot.cbo.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Named counters (counts and latencies in milliseconds) of one run.
 */
public class MetricsMonitor {
  private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

  public void increment(String name, long value) {
    counters.computeIfAbsent(name, k -> new AtomicLong()).addAndGet(value);
  }

  public long get(String name) {
    AtomicLong v = counters.get(name);
    return v == null ? 0 : v.get();
  }
}
