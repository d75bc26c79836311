/*
 * A mutable report passed from an instance runner to its reporter. The stage, instance and task
 * are set at construction. The other fields start null and are filled in through setters with
 * whatever the current stage knows, so a reader should check the stage before relying on a field.
 */
package com.aliyun.openservices.odps.helper;

import com.aliyun.openservices.odps.jobs.JobInstance;
import com.aliyun.openservices.odps.jobs.Task;
import com.aliyun.openservices.odps.jobs.TaskProgress;
import com.aliyun.openservices.odps.jobs.TaskStatus;
import com.aliyun.openservices.odps.jobs.TaskSummary;
import com.aliyun.openservices.odps.tables.ReferencedTable;

/**
 * What an InstanceRunner hands its reporter at each stage: the instance and task, and what is
 * known at that stage (task progress, dup status, or the final status, summary and result).
 */
public class InstanceProgress {

  /**
   * Tells which optional fields a report carries: taskProgress for REPORT_TASK_PROGRESS, dupStatus
   * for REPORT_DUP_STATUS, and taskStatus, summary and result for FINISH.
   */
  public enum InstanceStage {
    CREATE_INSTANCE, REPORT_TASK_PROGRESS, REPORT_DUP_STATUS, FINISH
  }

  private InstanceStage stage;
  private JobInstance instance;
  private Task task;
  private TaskProgress taskProgress;
  private ReferencedTable.DupStatus dupStatus;
  private TaskStatus taskStatus;
  private TaskSummary summary;
  private String result;

  public InstanceProgress(InstanceStage stage, JobInstance instance, Task task) {
    this.stage = stage;
    this.instance = instance;
    this.task = task;
  }

  public InstanceStage getStage() {
    return stage;
  }

  /**
   * Because the stage can be changed, one report object may be reused across stages, and fields
   * set at an earlier stage stay set.
   */
  public void setStage(InstanceStage stage) {
    this.stage = stage;
  }

  public JobInstance getInstance() {
    return instance;
  }

  public Task getTask() {
    return task;
  }

  public TaskProgress getTaskProgress() {
    return taskProgress;
  }

  public void setTaskProgress(TaskProgress taskProgress) {
    this.taskProgress = taskProgress;
  }

  public ReferencedTable.DupStatus getDupStatus() {
    return dupStatus;
  }

  public void setDupStatus(ReferencedTable.DupStatus dupStatus) {
    this.dupStatus = dupStatus;
  }

  public TaskStatus getTaskStatus() {
    return taskStatus;
  }

  public void setTaskStatus(TaskStatus taskStatus) {
    this.taskStatus = taskStatus;
  }

  public TaskSummary getSummary() {
    return summary;
  }

  public void setSummary(TaskSummary summary) {
    this.summary = summary;
  }

  public String getResult() {
    return result;
  }

  public void setResult(String result) {
    this.result = result;
  }
}
