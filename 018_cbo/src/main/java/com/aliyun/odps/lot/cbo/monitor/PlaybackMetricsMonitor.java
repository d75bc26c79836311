package com.aliyun.odps.lot.cbo.monitor;

import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.lot.cbo.log.OptimizerLogger;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sums the counters of one compilation and writes them to the compiler's log when closed, one
 * "name=value" entry each, so a run can be played back from its log.
 */
public class PlaybackMetricsMonitor implements MetricsMonitor {
  private final OptimizerLogger logger;
  /**
   * A sorted map writes entries by name, e.g. "a=1" before "b=2".
   */
  private final Map<String, Long> values = new TreeMap<>();

  public PlaybackMetricsMonitor(Logger logger) {
    this.logger = new OptimizerLogger(logger);
  }

  @Override
  public synchronized void increment(String name, long value) {
    // Increments of 2 and 3 give 5; reset then replaces the sum.
    values.merge(name, value, Long::sum);
  }

  @Override
  public synchronized void reset(String name, long value) {
    values.put(name, value);
  }

  @Override
  public synchronized void close() {
    for (Map.Entry<String, Long> e : values.entrySet()) {
      logger.data("METRICS", e.getKey() + "=" + e.getValue());
    }
    // Cleared, so a second close writes nothing.
    values.clear();
  }
}
