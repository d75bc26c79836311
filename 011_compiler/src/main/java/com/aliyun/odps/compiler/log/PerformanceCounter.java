package com.aliyun.odps.compiler.log;

/**
 * Measures the time of a step and logs it as a DIAG item with the key PerformanceCounter.Latency
 * and the parameters name and milliseconds.
 */
public class PerformanceCounter {

  private final Logger logger;
  private long start;
  private long stop = -1;

  public PerformanceCounter(Logger logger) {
    this.logger = logger;
  }

  public void start() {
    start = System.nanoTime();
    // Restarting clears an earlier stop, so the result runs to now again until stop is called.
    stop = -1;
  }

  public void stop() {
    stop = System.nanoTime();
  }

  /**
   * Nanoseconds from start to stop, or to now when not stopped.
   */
  public long getResultInNano() {
    return (stop < 0 ? System.nanoTime() : stop) - start;
  }

  public void logLatency(String name) {
    // Truncated to whole milliseconds: 2,999,999 ns is logged as 2.
    logger.log(new CompilerLogItem(LogLevel.DIAG, "PerformanceCounter", "Latency", name,
        getResultInNano() / 1000000L));
  }
}
