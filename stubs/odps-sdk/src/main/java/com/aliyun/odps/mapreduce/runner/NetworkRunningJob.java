/*
 * Stand-in for the old MapReduce API's handle of a job instance. The service runs the instance on
 * its machines; here it is a local thread running LocalJobRunner (or waiting for an instance of the
 * REST stand-in). getResult gives the instance's result text: a summary when it succeeded, the
 * error when it failed.
 */
package com.aliyun.odps.mapreduce.runner;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import com.aliyun.odps.mapreduce.Counters;
import com.aliyun.odps.mapreduce.RunningJob;

public class NetworkRunningJob implements RunningJob {

  private final String instanceId;
  private final Counters counters;
  private final Thread thread;
  private volatile boolean done;
  private volatile boolean success;
  private volatile String result = "";
  volatile float mapProgress;
  volatile float reduceProgress;

  NetworkRunningJob(Counters counters, Callable<String> work) {
    this(new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()) + "gl"
         + UUID.randomUUID().toString().substring(0, 8), counters, work);
  }

  /**
   * The job of a MapReduce task submitted through the old client (030's jobs.MapReduceTask, run as
   * a jobs.JobInstance of the service): it waits for the instance and reads the task's status and
   * result. The old client is the project's own code, which this stand-in can't depend on (its
   * tests run on the REST stand-in, which runs on this one), so both are read through their public
   * methods.
   */
  public NetworkRunningJob(Object task, Object instance) throws IOException {
    this((String) call(instance, "getName"), new Counters(), () -> {
      Object name = call(task, "getName");
      call(instance, "waitForCompletion");
      Object status = ((Map<?, ?>) call(instance, "getTaskStatus")).get(name);
      Object result = ((Map<?, ?>) call(instance, "getResult")).get(name);
      if (status == null || !"Success".equals(String.valueOf(call(status, "getStatus")))) {
        throw new IOException("ODPS-0720001: Task " + name + " did not succeed: " + result);
      }
      return String.valueOf(result);
    });
    start();
  }

  private NetworkRunningJob(String instanceId, Counters counters, Callable<String> work) {
    this.instanceId = instanceId;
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

  private static Object call(Object target, String method) throws IOException {
    try {
      return target.getClass().getMethod(method).invoke(target);
    } catch (InvocationTargetException e) {
      throw new IOException(e.getCause().getMessage(), e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IOException(e);
    }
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
