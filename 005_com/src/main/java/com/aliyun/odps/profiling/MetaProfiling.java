/*
 * Builds PerformanceDuration timers whose callback records elapsed time in the metrics monitor
 * from MonitorFactory. Each factory method captures the given constant's name; when its callback
 * receives start and end times, it adds the elapsed time under that name and also bumps its
 * group's count and latency totals.
 */
package com.aliyun.odps.profiling;

import com.aliyun.odps.PerformanceDuration;
import com.aliyun.odps.lot.cbo.monitor.MetricsMonitor;
import com.aliyun.odps.lot.cbo.monitor.MonitorFactory;

import java.util.function.BiConsumer;

import org.apache.commons.logging.Log;

public class MetaProfiling extends PerformanceDuration {

  /**
   * Private, so instances come only from the three factories, which supply the recording callback.
   */
  private MetaProfiling(String name, Log log, BiConsumer<Long, Long> action) {
    super(name, log, action);
  }

  public static MetaProfiling jni(MetaMetrics type, Log log) {
    String name = type.name();
    return new MetaProfiling(name, log, (startTime, endTime) -> {
      // For start 100 and end 130, this adds 30 to the type's counter and to JNI_LATENCY, and adds
      // 1 to JNI_COUNT.
      long latency = endTime - startTime;
      MetricsMonitor monitor = MonitorFactory.getMetricsMonitor();
      monitor.increment(name, latency);
      monitor.increment(MetaMetrics.JNI_COUNT.name(), 1L);
      monitor.increment(MetaMetrics.JNI_LATENCY.name(), latency);
    });
  }

  public static MetaProfiling meta(MetaMetrics type, Log log) {
    String name = type.name();
    return new MetaProfiling(name, log, (startTime, endTime) -> {
      long latency = endTime - startTime;
      MetricsMonitor monitor = MonitorFactory.getMetricsMonitor();
      monitor.increment(name, latency);
      monitor.increment(MetaMetrics.META_COUNT.name(), 1L);
      monitor.increment(MetaMetrics.META_LATENCY.name(), latency);
    });
  }

  public static MetaProfiling pangu(MetaMetrics type, Log log) {
    String name = type.name();
    return new MetaProfiling(name, log, (startTime, endTime) -> {
      long latency = endTime - startTime;
      MetricsMonitor monitor = MonitorFactory.getMetricsMonitor();
      monitor.increment(name, latency);
      monitor.increment(MetaMetrics.PANGU_COUNT.name(), 1L);
      monitor.increment(MetaMetrics.PANGU_LATENCY.name(), latency);
    });
  }
}
