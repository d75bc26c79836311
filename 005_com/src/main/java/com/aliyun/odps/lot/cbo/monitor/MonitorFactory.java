package com.aliyun.odps.lot.cbo.monitor;

/**
 * The metrics monitor of the current thread; a thread without one set gets its own.
 */
public class MonitorFactory {
  private static final ThreadLocal<MetricsMonitor> MONITOR = ThreadLocal.withInitial(MetricsMonitor::new);

  public static MetricsMonitor getMetricsMonitor() {
    return MONITOR.get();
  }

  public static void setMetricsMonitor(MetricsMonitor monitor) {
    MONITOR.set(monitor);
  }

  public static void unsetMetricsMonitor() {
    MONITOR.remove();
  }
}
