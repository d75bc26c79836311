/*
 * Drives one GraphTask instance from submission to its end and reads its status, result and
 * summary back under the task's name. submit stores the Instance that every other method uses, so
 * it must run before printInstanceInfo or the getters; waitForCompletion submits on its own if
 * needed. Waiting polls the instance at the Options interval and pauses for the Options sleep time
 * after each error. It gives up after the Options maximum of consecutive errors. The GraphTaskType
 * decides when a GLOAD stops waiting and which extra lines are printed.
 */
package com.aliyun.odps.graph.analysis.impl;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.graph.analysis.impl.GraphEngineImpl.GraphTaskType;
import com.aliyun.odps.graph.counters.StatsCounter;
import com.aliyun.odps.graph.utils.LogUtils;
import com.aliyun.odps.mapred.conf.SessionState;
import com.aliyun.odps.task.GraphTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Execute a single {@link com.aliyun.odps.Instance Instance}. Those who want
 * more control over the execution process can use this with {@link Options
 * Options} to provide custom options.
 */

class InstanceRunner {
  /**
   * Formats the timestamp on each "Waiting..." progress line.
   */
  private static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private final Odps odps;
  private final GraphTask task;
  private final Options options;
  private final GraphTaskType type;
  private final ExecutionContext context;
  /**
   * Null until submit runs.
   */
  private Instance instance;

  /**
   * Create a {@link com.aliyun.odps.graph.analysis.impl.InstanceRunner
   * InstanceRunner} with given {@link Odps Odps}, {@link GraphTask GraphTask}
   * task and {@link Options Options} options.
   */
  InstanceRunner(Odps odps, GraphTask task, Options options, ExecutionContext context, GraphTaskType type) {
    this.odps = odps;
    this.task = task;
    this.options = options;
    this.context = context;
    this.type = type;
  }

  /**
   * submit a task instance
   *
   * @exception OdpsException
   * @return {@link com.aliyun.odps.Instance Instance}
   */
  protected Instance submit() throws OdpsException {
    // Submits to the client's default project with the priority taken from Options.
    instance = GraphTask.run(odps, odps.getDefaultProject(), task, options.getPriority());
    return instance;
  }

  protected String waitForCompletion() throws OdpsException {
    if (this.instance == null) {
      submit();
    }

    checkInstanceAndTaskStatus();
    Instance.TaskStatus taskStatus = getTaskStatus();
    // The result is read before the status check, so a FAILED or CANCELLED task raises an
    // OdpsException whose message is the task's own result text.
    String result = getResult();

    if (Instance.TaskStatus.Status.FAILED.equals(taskStatus.getStatus())
        || Instance.TaskStatus.Status.CANCELLED.equals(taskStatus.getStatus())) {
      throw new OdpsException(result);
    }
    return result;
  }

  private void checkInstanceAndTaskStatus() throws OdpsException {
    long startTime = new Date().getTime();
    int errors = 0;

    // The loop ends when the instance is TERMINATED, or, for GLOAD, once the stage counter reports
    // GRAPH_STAGE_WAIT_SUBMIT, after which the summary is printed. Other GLOAD polls print a
    // timestamped "Waiting..." line.
    while (true) {
      try {
        if (this.instance.getStatus() == Instance.Status.TERMINATED) {
          if (type == GraphTaskType.GUNLOAD) {
            context.getOutputWriter().writeError("OK");
          }
          break;
        }
        if (type == GraphTaskType.GLOAD) {
          Instance.TaskSummary taskSummary = this.getTaskSummary();
          LogUtils.GraphStage stage = this.getGraphStage(taskSummary);
          if (stage == LogUtils.GraphStage.GRAPH_STAGE_WAIT_SUBMIT) {
            printSummary(taskSummary);
            break;
          } else {
            printProgress();
          }
        }

        // A successful poll resets the error count, so only consecutive failures count toward the
        // limit.
        sleepPollingInterval();

        // reset errors.
        errors = 0;
      } catch (OdpsException ex) {
        // With the engine's Options(50, 5, ...), each failing poll pauses 5 seconds, and a message
        // is printed at the 6th, 12th, ... 48th consecutive failure. The 50th failure rethrows.
        errors++;
        if (!shouldRetryWait(errors, startTime, ex)) {
          throw ex;
        }
        pause();
      }
    }
  }

  @SuppressWarnings("unchecked")
  private LogUtils.GraphStage getGraphStage(Instance.TaskSummary taskSummary) throws OdpsException {
    LogUtils.GraphStage stage = null;
    try {
      // FINAL_STAGE is an integer used as an ordinal into GraphStage.values(). A missing map, a
      // non-Integer or an out-of-range value all become an OdpsException, which the polling loop
      // counts as a retryable error.
      Map statsCounter = (Map) taskSummary.get(StatsCounter.class.getName());
      int stageInt = (Integer) statsCounter.get(StatsCounter.FINAL_STAGE.toString());
      stage = LogUtils.GraphStage.values()[stageInt];
    } catch (Exception ex) {
      throw new OdpsException("Unexpected task summary when get graph stage.", ex);
    }
    return stage;
  }

  private void pause() {
    try {
      // The error pause is in seconds, unlike the polling interval in milliseconds; an interrupt
      // only ends the current sleep early.
      TimeUnit.SECONDS.sleep(options.getSleepTime());
    }
    catch (InterruptedException e) {
    }
  }

  private void sleepPollingInterval() {
    try {
      Thread.sleep(options.getPollingIntervalMillis());
    } catch (InterruptedException e) {}
  }

  private boolean shouldRetryWait(int errors, long startTime, Exception ex) {
    if (errors >= options.getMaxErrors()) {
      return false;
    }
    if (errors % 6 == 0) { // 每重试6次打印一次错误
      System.err.println("Get task progress or summary failed, retry counter: " + errors
          + ", Exception: " + ex.getMessage());
    }
    return true;
  }

  protected void printSummary(Instance.TaskSummary taskSummary) throws OdpsException {
    // Fetches the summary itself when none is passed in.
    if (taskSummary == null) {
      taskSummary = instance.getTaskSummary(task.getName());
    }

    context.getOutputWriter().writeError("Summary:");
    context.getOutputWriter().writeError(taskSummary.getSummaryText());
  }

  private void printProgress() throws OdpsException {
    context.getOutputWriter().writeError(DATEFORMAT.format(new Date()) + ": Waiting...");
  }

  protected void printInstanceInfo() throws OdpsException {
      context.getOutputWriter().writeError("InstanceId: " + getInstanceId());

      if (type != GraphTaskType.GSELECT) {
          try {
              // Uses the Odps from SessionState rather than this runner's client, with a duration
              // argument of 24 * 7 = 168.
              String log = SessionState.get().getOdps().logview().generateLogView(instance, 24 * 7);
              System.out.println(log);
          } catch (Exception e) {
              // 所有logview相关的逻辑不能影响正常任务运行
          }
      }
  }

  private Instance.TaskStatus getTaskStatus() throws OdpsException {
    // Status, results and summary are maps keyed by task name, and the entry for this runner's
    // task is picked out.
    return instance.getTaskStatus().get(task.getName());
  }

  protected String getResult() throws OdpsException {
    return instance.getTaskResults().get(task.getName());
  }

  protected Instance.TaskSummary getTaskSummary() throws OdpsException {
    return instance.getTaskSummary(task.getName());
  }

  private String getInstanceId() throws OdpsException {
    return instance.getId();
  }
}
