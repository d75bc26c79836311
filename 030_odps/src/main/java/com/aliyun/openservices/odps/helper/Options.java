/*
 * Holds InstanceRunner settings: the error limit for retries and waits, the pause in seconds
 * between polls, and the job priority passed to Job.run.
 */
package com.aliyun.openservices.odps.helper;

public class Options {

  private int maxErrors;
  private int sleepTime;
  private int priority;

  public Options(int maxErrors, int sleepTime, int priority) {
    this.maxErrors = maxErrors;
    this.sleepTime = sleepTime;
    this.priority = priority;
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

}
