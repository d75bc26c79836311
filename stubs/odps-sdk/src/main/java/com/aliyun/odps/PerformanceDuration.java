/* Stand-in for the service SDK's timing helper: logs how long a named block took when closed. */
package com.aliyun.odps;

import java.lang.reflect.Method;

public class PerformanceDuration implements AutoCloseable {

  private final String name;
  private final Object logger;
  private final long start = System.nanoTime();

  /** logger: any logger with an info(String) method (slf4j, commons-logging...), or null. */
  public PerformanceDuration(String name, Object logger) {
    this.name = name;
    this.logger = logger;
  }

  public long getElapsedMillis() {
    return (System.nanoTime() - start) / 1_000_000;
  }

  @Override
  public void close() {
    String msg = name + " took " + getElapsedMillis() + " ms";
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
