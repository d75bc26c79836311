/* Stand-in for the service SDK's timing helper: logs how long a named block took when closed. */
package com.aliyun.odps;

import java.lang.reflect.Method;

public class PerformanceDuration implements AutoCloseable {

  /** Told the start and stop time (milliseconds) when the block closes. */
  public interface Listener {
    void onClose(long start, long stop);
  }

  private final String name;
  private final Object logger;
  private final Listener listener;
  private final long start = System.currentTimeMillis();

  /** logger: any logger with an info(String) method (slf4j, commons-logging...), or null. */
  public PerformanceDuration(String name, Object logger) {
    this(name, logger, (Listener) null);
  }

  public PerformanceDuration(String name, Object logger, java.util.function.BiConsumer<Long, Long> action) {
    this(name, logger, (Listener) action::accept);
  }

  private PerformanceDuration(String name, Object logger, Listener listener) {
    this.name = name;
    this.logger = logger;
    this.listener = listener;
  }

  @Override
  public void close() {
    long stop = System.currentTimeMillis();
    if (listener != null) {
      listener.onClose(start, stop);
    }
    String msg = name + " took " + (stop - start) + " ms";
    if (logger == null) {
      return;
    }
    try {
      Method info = logger.getClass().getMethod("info", String.class);
      info.invoke(logger, msg);
    } catch (ReflectiveOperationException e) {
      try {
        logger.getClass().getMethod("info", Object.class).invoke(logger, msg);
      } catch (ReflectiveOperationException ignored) {
        // a logger without info(...) gets nothing
      }
    }
  }
}
