package com.aliyun.odps.lot.cbo.monitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands every counter to each of the monitors added to it.
 */
public class MulticastMetricsMonitor implements MetricsMonitor {
  /**
   * Monitors are called in the order they were added. A runtime exception in increment or reset
   * stops the monitors after it.
   */
  private final List<MetricsMonitor> monitors = new ArrayList<>();

  public void addMonitor(MetricsMonitor monitor) {
    monitors.add(monitor);
  }

  @Override
  public void increment(String name, long value) {
    for (MetricsMonitor m : monitors) {
      m.increment(name, value);
    }
  }

  @Override
  public void reset(String name, long value) {
    for (MetricsMonitor m : monitors) {
      m.reset(name, value);
    }
  }

  /** Closes every monitor; the first failure is thrown after all were closed. */
  @Override
  public void close() throws IOException {
    IOException first = null;
    for (MetricsMonitor m : monitors) {
      try {
        m.close();
      } catch (IOException e) {
        // Later failures are dropped; only the first is thrown.
        first = first == null ? e : first;
      }
    }
    if (first != null) {
      throw first;
    }
  }
}
