package com.aliyun.odps.lot.cbo.monitor;

/**
 * Holds the monitor of the optimization running on the current thread; without one, counters are
 * dropped.
 */
public class MonitorFactory {

  /**
   * Returned when no monitor is set, so callers never check for null.
   */
  private static final MetricsMonitor NONE = new MetricsMonitor() {
    @Override
    public void increment(String name, long value) {
    }

    @Override
    public void reset(String name, long value) {
    }

    @Override
    public void close() {
    }
  };

  /**
   * One monitor per thread. A thread that sets one must unset it, or the monitor stays with the
   * thread.
   */
  private static final ThreadLocal<MetricsMonitor> CURRENT = new ThreadLocal<>();

  public static MetricsMonitor getMetricsMonitor() {
    MetricsMonitor m = CURRENT.get();
    return m == null ? NONE : m;
  }

  public static void setMetricsMonitor(MetricsMonitor monitor) {
    CURRENT.set(monitor);
  }

  public static void unsetMetricsMonitor() {
    CURRENT.remove();
  }
}
