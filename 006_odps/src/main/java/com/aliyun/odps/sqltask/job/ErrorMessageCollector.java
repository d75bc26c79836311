/*
 * Listens to a JobStatusWalker pass and picks out the failure to report: the job's fail cause, the
 * failed task that finished first, and the last history entry of the instance blamed for it. Task
 * fields are gathered into a fresh Task on each enterTask and judged on exitTask, so it depends on
 * the walker's enter, field, exit order. Once the task named by jobFailDetail has been exited, no
 * further task or instance is considered.
 */
package com.aliyun.odps.sqltask.job;

import java.util.List;

public class ErrorMessageCollector implements JobStatusWalkerListener {
  public boolean isHasTask() {
    return hasTask;
  }

  private boolean hasTask = false;

  public JobStatus.Task getFatalTask() {
    return fatalTask;
  }

  public String getJobFailCause() {
    return jobFailCause;
  }

  public JobStatus.History getFatalInstanceHistory() {
    return fatalInstanceHistory;
  }

  private JobStatus.Task fatalTask;
  private String jobFailCause;
  private JobStatus.History fatalInstanceHistory;
  private String currentInstanceName;
  private JobStatus.Task currentTask;
  private String fatalTaskName;

  public Exception getException() {
    return e;
  }

  private Exception e;

  @Override
  public void enterJob(String name) {

  }

  private boolean stopProcessing = false;

  @Override
  public void enterTask(String name) {
    currentTask = new JobStatus.Task();
  }

  @Override
  public void enterInstance(String name) {
    currentInstanceName = name;
  }

  @Override
  public void exitJob(String name) {

  }

  @Override
  public void exitTask(String name) {
    if (!stopProcessing) {
      // Among failed tasks the earliest finish time wins. On a tie the newer task wins only if it
      // lists a fatal instance; for example, failures finishing at 80 and 100 keep the one at 80.
      if (currentTask.progress.equals("Failed")) {
        if (fatalTask == null ||
            currentTask.taskFinishTime < fatalTask.taskFinishTime ||
            (currentTask.taskFinishTime == fatalTask.taskFinishTime &&
             (currentTask.fatalInstance != null && currentTask.fatalInstance.size() > 0))) {
          fatalTask = currentTask;
        }
      }
    }
    // This check comes after the comparison, so the named task itself still counts. The name only
    // takes effect if jobFailDetail came before tasks in the stream.
    if (name.equals(fatalTaskName)) {
      stopProcessing = true;
    }
    hasTask = true;
  }

  @Override
  public void exitInstance(String name) {

  }

  @Override
  public void walkJobField(String fieldName, Object fieldValue) {
    if (fieldName.equals("jobFailCause")) {
      jobFailCause = (String)fieldValue;
    } else if (fieldName.equalsIgnoreCase("jobFailDetail")) {
      fatalTaskName = (String)fieldValue;
    }
  }

  @Override
  public void walkTaskField(String fieldName, Object fieldValue) {
    JobStatus.Task task = currentTask;
    switch (fieldName) {
      case "progress":
        task.progress = (String)fieldValue;
        break;
      case "taskStartTime":
        task.taskStartTime = (Long)fieldValue;
        break;
      case "taskFinishTime":
        task.taskFinishTime = (Long)fieldValue;
        break;
      case "fatalInstance":
        task.fatalInstance = (List<String>)fieldValue;
        break;
      case "taskFailCause":
        task.taskFailCause = (String)fieldValue;
        break;
    }

  }

  @Override
  public void walkInstance(JobStatus.Instance instance) {
    if (stopProcessing) {
      return;
    }
    JobStatus.Task task = currentTask;
    if (task.fatalInstance != null &&
        task.fatalInstance.size() > 0) {
      if (task.fatalInstance.get(0).equals(currentInstanceName)) {
        fatalInstanceHistory = instance.getLastHistory();
      }
    } else {
      // When the task has no fatal instance list, the first failed instance seen across all tasks
      // keeps its history.
      if (fatalInstanceHistory != null) {
        return;
      } else {
        if (instance.progress.equals("Failed")) {
          fatalInstanceHistory = instance.getLastHistory();
        }
      }
    }

  }

  @Override
  public void parseFailed(Exception e, String message) {
    // Only the latest failure is kept, and the walker's context text is appended straight after
    // the cause's message.
    this.e = new RuntimeException(e.getMessage() + message, e);
  }
}
