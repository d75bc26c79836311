package com.aliyun.odps.graph.analysis.impl;

/**
 * Specify the maximum number of errors to allow and the time to sleep
 * between each retry. Used by {@link com.aliyun.odps.graph.analysis.impl.InstanceRunner} class.
 *
 */
class Options {

  /**
   * Consecutive polling failures allowed before the error is rethrown.
   */
  private int maxErrors;
  /**
   * Seconds to pause after a failed poll.
   */
  private int sleepTime;
  private int priority;
  /**
   * Milliseconds between successful polls.
   */
  private int pollingIntervalMillis;

  public Options(int maxErrors, int sleepTime, int priority, int pollingIntervalMillis) {
    this.maxErrors = maxErrors;
    this.sleepTime = sleepTime;
    this.priority = priority;
    this.pollingIntervalMillis = pollingIntervalMillis;
  }

  public int getMaxErrors() {
    return maxErrors;
  }
  public int getSleepTime() {
    return sleepTime;
  }
  public int getPriority() {
    return priority;
  }
  public int getPollingIntervalMillis() {
    return pollingIntervalMillis;
  }
}
