package com.aliyun.openservices.odps.helper.internal;

import com.aliyun.openservices.odps.helper.IProgressReporter;
import com.aliyun.openservices.odps.helper.InstanceProgress;
import com.aliyun.openservices.odps.jobs.ProgressListener;
import com.aliyun.openservices.odps.jobs.Task;
import com.aliyun.openservices.odps.jobs.TaskProgress;
import com.aliyun.openservices.odps.jobs.TaskStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Forwards task progress to an IProgressReporter for one chosen task per polling round.
 * getTaskNames picks the task and stores its name in rName. report only forwards progress while
 * rName is set, so getTaskNames must run before report.
 */
public class DefaultProgressListener implements ProgressListener {

  IProgressReporter reporter;
  InstanceProgress progress;
  List<Task> tasks;
  private String rName;

  public DefaultProgressListener(InstanceProgress progress, IProgressReporter reporter, List<Task> tasks) {
    this.reporter = reporter;
    this.progress = progress;
    this.tasks = tasks;
  }

  @Override
  public Iterable<String> getTaskNames() {
    List<String> taskNames = new ArrayList<String>();
    rName = null;
    // A single known task is used directly. Otherwise the first task whose status is RUNNING, in
    // the map's iteration order, is chosen.
    if (tasks != null && tasks.size() == 1) {
      rName = tasks.get(0).getName();
      taskNames.add(rName);
    } else {
      try {
        Map<String, TaskStatus> taskStatuses = progress.getInstance().getTaskStatus();
        for (String name : taskStatuses.keySet()) {
          if (TaskStatus.Status.RUNNING.equals(taskStatuses.get(name).getStatus())) {
            rName = name;
            taskNames.add(rName);
            break;
          }
        }
      } catch (Exception e) {
      }
    }
    return taskNames;
  }

  @Override
  public void report(Map<String, TaskProgress> progresses) {
    if (rName == null) {
      return;
    }
    progress.setStage(InstanceProgress.InstanceStage.REPORT_TASK_PROGRESS);
    // Passes null task progress if the map has no entry for the chosen task.
    progress.setTaskProgress(progresses.get(rName));
    reporter.report(progress);
  }

}
