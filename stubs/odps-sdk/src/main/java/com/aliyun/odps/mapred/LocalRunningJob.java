/* The local MapReduce host's handle of a job (new API): the job runs in a thread of its own. */
package com.aliyun.odps.mapred;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Callable;

import com.aliyun.odps.counter.Counters;

class LocalRunningJob implements RunningJob {

  /**
   * The instance id is made locally from the clock and a random suffix, rather than being assigned
   * by the service when the job is submitted.
   */
  private final String instanceId = new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS")
      .format(new java.util.Date()) + "gl" + java.util.UUID.randomUUID().toString().substring(0, 8);
  private final Counters counters;
  private final Thread thread;
  private volatile JobStatus status = JobStatus.PREP;
  private volatile String diagnostics = "";
  volatile float mapProgress;
  volatile float reduceProgress;

  LocalRunningJob(Counters counters, Callable<String> work) {
    this.counters = counters;
    this.thread = new Thread(() -> {
      status = JobStatus.RUNNING;
      try {
        diagnostics = work.call();
        status = JobStatus.SUCCEEDED;
      } catch (Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        diagnostics = t + "\n" + sw;
        status = status == JobStatus.KILLED ? JobStatus.KILLED : JobStatus.FAILED;
      }
    }, "local-mr-" + instanceId);
    thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
  }

  void start() {
    thread.start();
  }

  public String getInstanceID() {
    return instanceId;
  }

  public boolean isComplete() {
    JobStatus s = status;
    return s == JobStatus.SUCCEEDED || s == JobStatus.FAILED || s == JobStatus.KILLED;
  }

  public boolean isSuccessful() {
    return status == JobStatus.SUCCEEDED;
  }

  public void waitForCompletion() {
    try {
      thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public JobStatus getJobStatus() {
    return status;
  }

  public void killJob() {
    status = JobStatus.KILLED;
    thread.interrupt();
  }

  public Counters getCounters() {
    return counters;
  }

  public String getDiagnostics() {
    return diagnostics;
  }

  public float mapProgress() {
    return mapProgress;
  }

  public float reduceProgress() {
    return reduceProgress;
  }
}
