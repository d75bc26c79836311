package com.aliyun.openservices.odps.jobs;

import java.util.concurrent.TimeUnit;

/**
 * How JobInstance.waitForCompletion polls: the pause between polls (one second by default), an
 * overall timeout in milliseconds (0 for none), and whether up to maxErrors failed polls in a row
 * are tolerated.
 */
public class WaitSettings {

  Runnable pauseStrategy = new Runnable() {
    @Override
    public void run() {
      try {
        TimeUnit.SECONDS.sleep(1);
      } catch (InterruptedException e) {
        // Restores the interrupt flag so the polling loop can see it; the pause ends early.
        Thread.currentThread().interrupt();
      }
    }
  };
  /**
   * Milliseconds; 0 means wait with no limit.
   */
  long timeout = 0;
  int maxErrors = 0;
  boolean continueOnError = false;

  public void setPauseStrategy(Runnable pauseStrategy) {
    this.pauseStrategy = pauseStrategy;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  public void setMaxErrors(int maxErrors) {
    this.maxErrors = maxErrors;
  }

  public void setContinueOnError(boolean continueOnError) {
    this.continueOnError = continueOnError;
  }
}
