package com.aliyun.odps.lot.cbo.monitor;

import java.io.Closeable;

/**
 * Receives the named counters (latencies, counts) that the optimizer and the metadata layer record.
 */
public interface MetricsMonitor extends Closeable {

  void increment(String name, long value);

  void reset(String name, long value);
}
