/*
 * Stand-in for the old MapReduce API's handle of a job instance. The service runs the instance on
 * its machines; here it is a local thread running LocalJobRunner. getResult gives the instance's
 * result text: a summary when it succeeded, the error when it failed.
 */
package com.aliyun.odps.mapreduce.runner;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;
import java.util.concurrent.Callable;

import com.aliyun.odps.mapreduce.Counters;
import com.aliyun.odps.mapreduce.RunningJob;

public class NetworkRunningJob implements RunningJob {

  private final String instanceId = new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS")
      .format(new java.util.Date()) + "gl" + UUID.randomUUID().toString().substring(0, 8);
  private final Counters counters;
  private final Thread thread;
  private volatile boolean done;
  private volatile boolean success;
  private volatile String result = "";
  volatile float mapProgress;
  volatile float reduceProgress;

  NetworkRunningJob(Counters counters, Callable<String> work) {
    this.counters = counters;
    this.thread = new Thread(() -> {
      try {
        result = work.call();
        success = true;
      } catch (Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        result = t + "\n" + sw;
      } finally {
        done = true;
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

  public String getTrackingURL() {
    return "local:" + instanceId;
  }

  public boolean isComplete() {
    return done;
  }

  public boolean isSuccessful() {
    return done && success;
  }

  public void waitForCompletion() throws IOException {
    try {
      thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
  }

  public void killJob() {
    thread.interrupt();
  }

  public float mapProgress() {
    return mapProgress;
  }

  public float reduceProgress() {
    return reduceProgress;
  }

  public Counters getCounters() {
    return counters;
  }

  public String getResult() {
    return result;
  }
}
