/*
 * Reports a submitted cluster's state by asking its Instance on each call rather than caching it.
 * The only local state is the killed flag, set after a successful stop; it takes precedence over
 * whatever the instance reports. Progress is all-or-nothing and the counters are always empty.
 */
package com.aliyun.odps.graph.job;

import java.util.Map;

import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.counter.Counters;
import com.aliyun.odps.mapred.JobStatus;
import com.aliyun.odps.mapred.RunningJob;
import com.aliyun.odps.task.GraphTask;

/**
 * Running handle of a GraphScope cluster submitted by {@link GraphScopeJobRunner}: follows the
 * Cupid instance that holds the cluster; the proxy endpoint is where the cluster is reached.
 */
public class GraphScopeRunningJob implements RunningJob {

  private final GraphTask task;
  private final Instance instance;
  private final String cupidProxyEndpoint;
  /**
   * Set only by killJob after stop returns; from then on isComplete is true and isSuccessful is
   * false.
   */
  private boolean killed = false;

  public GraphScopeRunningJob(GraphTask task, Instance instance, String cupidProxyEndpoint) {
    this.task = task;
    this.instance = instance;
    this.cupidProxyEndpoint = cupidProxyEndpoint;
  }

  public GraphTask getTask() {
    return task;
  }

  public Instance getInstance() {
    return instance;
  }

  public String getCupidProxyEndpoint() {
    return cupidProxyEndpoint;
  }

  @Override
  public String getInstanceID() {
    return instance.getId();
  }

  @Override
  public boolean isComplete() {
    // Counts as complete once killed, even if the instance has not yet terminated.
    return killed || instance.isTerminated();
  }

  @Override
  public boolean isSuccessful() {
    return !killed && succeeded();
  }

  @Override
  public void waitForCompletion() {
    // Blocks until the instance ends; any OdpsException from the wait is dropped, so a failed run
    // still returns normally here.
    try {
      instance.waitForSuccess();
    } catch (OdpsException e) {
      // the state is read from the instance afterwards
    }
  }

  @Override
  public JobStatus getJobStatus() {
    // The order matters: killed wins over the instance state, and success is only asked for once
    // the instance has terminated.
    if (killed) {
      return JobStatus.KILLED;
    }
    if (!instance.isTerminated()) {
      return JobStatus.RUNNING;
    }
    return succeeded() ? JobStatus.SUCCEEDED : JobStatus.FAILED;
  }

  /**
   * Turns the checked OdpsException into an unchecked one so that the status methods keep their
   * signatures.
   */
  private boolean succeeded() {
    try {
      return instance.isSuccessful();
    } catch (OdpsException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void killJob() {
    try {
      instance.stop();
    } catch (OdpsException e) {
      throw new IllegalStateException(e);
    }
    // Reached only if stop did not throw, so a failed stop leaves the job not killed.
    killed = true;
  }

  @Override
  public Counters getCounters() {
    return new Counters();
  }

  @Override
  public String getDiagnostics() {
    StringBuilder sb = new StringBuilder();
    try {
      // One line per task result, as "name: result"; if reading fails, the error message is
      // returned instead.
      for (Map.Entry<String, String> e : instance.getTaskResults().entrySet()) {
        sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
      }
    } catch (OdpsException e) {
      sb.append(e.getMessage());
    }
    return sb.toString();
  }

  @Override
  public float mapProgress() throws OdpsException {
    // 0 until complete, then 1; reduceProgress reports the same value.
    return isComplete() ? 1.0f : 0.0f;
  }

  @Override
  public float reduceProgress() throws OdpsException {
    return mapProgress();
  }
}
