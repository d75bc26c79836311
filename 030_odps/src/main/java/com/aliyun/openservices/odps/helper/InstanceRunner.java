/*
 * Submits a job of one or more tasks, waits for it and returns the output of the task judged
 * current. submit creates the instance and reports CREATE_INSTANCE; waitForCompletion submits if
 * needed, polls to completion, picks the failed or running task or else the last one, fetches its
 * status and result with retries and reports FINISH. A failure that ReferenceTableInfo reads as
 * data not ready goes to dealWithMultiCluster, which polls the dup status, resubmits or resumes
 * and waits again. The instance, latest progress and per-table retry counts are shared across
 * calls; cancel ends the dup wait and terminates the instance.
 */
package com.aliyun.openservices.odps.helper;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.common.utils.CodingUtils;
import com.aliyun.openservices.odps.helper.internal.AbsRetryStrategy;
import com.aliyun.openservices.odps.helper.internal.DefaultProgressListener;
import com.aliyun.openservices.odps.helper.internal.ReferenceTableInfo;
import com.aliyun.openservices.odps.jobs.Job;
import com.aliyun.openservices.odps.jobs.JobInstance;
import com.aliyun.openservices.odps.jobs.Property;
import com.aliyun.openservices.odps.jobs.Task;
import com.aliyun.openservices.odps.jobs.TaskConfig;
import com.aliyun.openservices.odps.jobs.TaskStatus;
import com.aliyun.openservices.odps.jobs.TaskSummary;
import com.aliyun.openservices.odps.jobs.WaitSettings;
import com.aliyun.openservices.odps.tables.ReferencedTable;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class InstanceRunner {

  /**
   * Seconds dealWithMultiCluster waits for duplication; each poll subtracts the sleep time, so
   * with the default 5 seconds that is 240 polls.
   */
  private static final int WAIT_DATA_READY_TIMEOUT = 1200;

  private Project project;
  private List<Task> tasks;
  private IProgressReporter reporter;
  private Options options;
  private JobInstance instance;

  InstanceProgress progress;
  /**
   * Counts data-not-ready retries per project.table or project.table.partition key over this
   * runner's lifetime.
   */
  Map<String, Integer> readyCounts = new HashMap<String, Integer>();
  Long baseTime = new Date().getTime();
  /**
   * Set by cancel; it stops the dup wait loop in dealWithMultiCluster, which then returns false.
   */
  private boolean canceled = false;

  /**
   * Before submit this only sets the flag. Afterwards each attempt terminates a running instance
   * and throws unless the status is TERMINATED, leaving repeats to the retry strategy built with 5
   * and 10.
   */
  public void cancel() throws ODPSException {
    canceled = true;
    if (instance != null) {
      AbsRetryStrategy rs = new AbsRetryStrategy(5, 10) {
        @Override
        protected Object doRetry() throws ODPSException, ClientException {
          if (instance.getStatus() == JobInstance.Status.RUNNING) {
            instance.terminate();
          }
          if (instance.getStatus() != JobInstance.Status.TERMINATED) {
            throw new ODPSException("can not terminated:" + instance.getName());
          }
          return true;
        }
      };

      rs.runWithRetry();
    }
  }

  public JobInstance getInstance() {
    return instance;
  }

  public InstanceProgress getProgress() {
    return progress;
  }

  public InstanceRunner(final Project project, final Task task, final IProgressReporter reporter,
                        final Options options) {
    this(project, Arrays.asList(task), reporter, options);
  }

  /**
   * Requires a project and a non-empty task list. A null reporter becomes a no-op; null options
   * become Options(50, 5, 9): 50 errors, 5-second pauses, priority 9.
   */
  public InstanceRunner(final Project project, final List<Task> tasks,
                        final IProgressReporter reporter,
                        final Options options) {
    CodingUtils.assertParameterNotNull(project, "project");
    if (tasks == null || tasks.size() == 0) {
      throw new IllegalArgumentException("tasks");
    }

    this.project = project;
    this.tasks = tasks;
    this.reporter = reporter;
    this.options = options;

    if (reporter == null) {
      this.reporter = new IProgressReporter() {
        @Override
        public void report(InstanceProgress progressArg) {
        }
      };
    }

    if (options == null) {
      this.options = new Options(50, 5, 9);
    }
  }

  /**
   * Each call starts a new instance and replaces the stored one; progress is tagged with the first
   * task. dealWithMultiCluster calls this again for synchronous instances.
   */
  public JobInstance submit() throws ODPSException, ClientException {
    instance = Job.run(project, tasks, options.getPriority());

    progress = new InstanceProgress(InstanceProgress.InstanceStage.CREATE_INSTANCE, instance,
                                    tasks.get(0));
    reporter.report(progress);
    return instance;
  }

  public String waitForCompletion() throws ODPSException, ClientException {

    if (instance == null) {
      submit();
    }

    // Blocks until the instance finishes, with errors tolerated up to the configured maxErrors.
    checkInstanceStatus();

    // getCurrent task and its status.
    // if the task is failed and is multi-cluster, wait and resume it until
    // finish.
    // else throw a ODPSException.
    Task currentTask = getCurrentTask();
    TaskStatus taskStatus = getTaskStatus(currentTask);

    // get and report result.
    String result = getResult(currentTask);
    TaskSummary taskSummary = null;
    // The summary is best effort: any failure leaves it null in the FINISH report.
    try {
      taskSummary = instance.getTaskSummary(currentTask.getName());
    } catch (Exception e) {
      // summary is optional; report without it
    }
    progress = new InstanceProgress(InstanceProgress.InstanceStage.FINISH, instance, currentTask);
    progress.setTaskStatus(taskStatus);
    progress.setSummary(taskSummary);
    progress.setResult(result);
    reporter.report(progress);

    // FINISH is reported before this check, so a failed run is reported even when it then throws.
    // A data-not-ready failure is handled and its result fetched again; other failures and
    // cancelled tasks throw.
    if (TaskStatus.Status.FAILED.equals(taskStatus.getStatus())) {
      // if fail, check if need and can deal with multi-cluster
      if (!dealWithMultiCluster(currentTask, result)) {
        throw new ODPSException(result);
      } else {
        // if dealed, get result again;
        result = getResult(currentTask);
      }
    } else if (TaskStatus.Status.CANCELLED.equals(taskStatus.getStatus())) {
      throw new ODPSException("Task got cancelled");
    }

    return result;
  }

  private void checkInstanceStatus() throws ODPSException, ClientException {
    WaitSettings setting = new WaitSettings();
    // The pause between polls sleeps sleepTime seconds, and an interrupt only ends that pause
    // early.
    setting.setContinueOnError(true);
    setting.setMaxErrors(options.getMaxErrors());
    setting.setPauseStrategy(new Runnable() {

      @Override
      public void run() {
        try {
          TimeUnit.SECONDS.sleep(options.getSleepTime());
        } catch (InterruptedException e) {
        }
      }
    });
    DefaultProgressListener listener = new DefaultProgressListener(progress, reporter, tasks);
    instance.waitForCompletion(setting, listener);
  }

  /**
   * Reads the whole result map with retries and picks this task's entry by name; a missing entry
   * yields null.
   */
  private String getResult(final Task task) throws ODPSException, ClientException {
    AbsRetryStrategy rs = new AbsRetryStrategy(options.getMaxErrors(),
                                               options.getSleepTime()) {
      @Override
      protected Object doRetry() throws ODPSException, ClientException {
        Map<String, String> resultMap = instance.getResult();
        return resultMap.get(task.getName());
      }
    };
    return (String) rs.runWithRetry();
  }

  private TaskStatus getTaskStatus(final Task task) throws ODPSException {
    AbsRetryStrategy rs = new AbsRetryStrategy(options.getMaxErrors(), options.getSleepTime()) {
      @Override
      protected Object doRetry() throws ODPSException, ClientException {
        return instance.getTaskStatus().get(task.getName());
      }
    };

    TaskStatus taskStatus = (TaskStatus) rs.runWithRetry();
    if (taskStatus == null) {
      throw new ODPSException("can not get task status.");
    }
    return taskStatus;
  }

  /**
   * Returns false when the error is not a data-not-ready case or cancel was called. Otherwise it
   * polls every sleepTime seconds until duplication finishes, reruns the task and returns true; no
   * dup task, a timeout, an interrupt or a fourth retry for one table throws.
   */
  private boolean dealWithMultiCluster(Task task, String rawResult) throws ODPSException,
                                                                           ClientException {
    // get table info from result of error message, and check if it is a
    // multi-cluster cases.
    ReferenceTableInfo tableInfo = new ReferenceTableInfo(rawResult, project);
    if (!tableInfo.isDataNotReady()) {
      return false;
    }

    // check count of catched dup tasks. if too much. don't do any more.
    String tbl = tableInfo.getTableProject() + "." + tableInfo.getTable();
    String pt = tableInfo.getPartition();
    if (pt != null && !pt.isEmpty()) {
      tbl += "." + pt;
    }
    // The first failure for a table stores 1; the call that finds 3 already stored throws, so each
    // table is retried at most three times.
    Integer cnt = readyCounts.containsKey(tbl) ? readyCounts.get(tbl) : 0;
    if (cnt >= 3) {
      throw new ODPSException(rawResult + ". " + tbl + " Dup 3 times.");
    }
    readyCounts.put(tbl, ++cnt);

    // goto sleep and wait for a while for dup task
    int remainTime = WAIT_DATA_READY_TIMEOUT;
    while (remainTime > 0 && !canceled) {

      // check dup task status.
      ReferencedTable.DupStatus status = tableInfo.checkDupStatus();
      progress = new InstanceProgress(InstanceProgress.InstanceStage.REPORT_DUP_STATUS, instance,
                                      task);
      progress.setDupStatus(status);
      reporter.report(progress);

      // On FINISH the task gets replication.wait.time as whole seconds since construction, e.g.
      // 90500 ms elapsed gives "90"; the old property is removed first so one value remains.
      if (status == ReferencedTable.DupStatus.FINISH) {
        // if finished, then resume the task.
        Long waitTime = (new Date().getTime() - baseTime) / 1000;
        TaskConfig config = task.getConfig();
        config.removeProperty("replication.wait.time");
        config.addProperty(new Property("replication.wait.time", waitTime.toString()));
        // A synchronous instance is submitted again as a new instance; otherwise the existing one
        // is resumed.
        if (instance.isSync()) {
          submit();
        } else {
          instance.resume();
        }

        // The nested wait reports its own FINISH and may recurse; its result is dropped and the
        // caller fetches it again, while its exceptions pass straight up.
        waitForCompletion();

        return true;
      } else if (status == ReferencedTable.DupStatus.DUPING) {
        // still duplicating, keep waiting
      } else {
        // else, throw ODPS Exception
        throw new ODPSException(rawResult + ". No Dup task.");
      }

      try {
        TimeUnit.SECONDS.sleep(options.getSleepTime());
      } catch (InterruptedException e) {
        throw new ODPSException(e.getMessage(), e);
      }
      // Checking right after the decrement makes the time limit throw instead of leaving the loop,
      // so false after the loop comes only from cancel.
      remainTime -= options.getSleepTime();
      if (remainTime <= 0) {
        throw new ODPSException(rawResult + ". Dupping time out.");
      }
    }
    return false;
  }

  private Task getTask(String taskName) {
    for (Task task : tasks) {
      if (task.getName().equalsIgnoreCase(taskName)) {
        return task;
      }
    }
    return null;
  }

  private Task getCurrentTask() throws ODPSException, ClientException {
    if (instance == null) {
      throw new ClientException("can not find instance.");
    }

    AbsRetryStrategy rs = new AbsRetryStrategy(options.getMaxErrors(), options.getSleepTime()) {
      @Override
      protected Object doRetry() throws ODPSException, ClientException {
        return instance.getTaskStatus();
      }
    };

    String cTaskName = null;
    @SuppressWarnings("unchecked")
    Map<String, TaskStatus> taskStatuses = (Map<String, TaskStatus>) rs.runWithRetry();
    // The last FAILED or RUNNING task in the map's iteration order wins, so when several qualify
    // the pick depends on that order.
    for (String taskName : taskStatuses.keySet()) {
      TaskStatus tStatus = taskStatuses.get(taskName);
      if (TaskStatus.Status.FAILED.equals(tStatus.getStatus())) {
        cTaskName = taskName;
      } else if (TaskStatus.Status.RUNNING.equals(tStatus.getStatus())) {
        cTaskName = taskName;
      }
    }

    // if no failed task, get last task and report
    if (cTaskName == null) {
      // With no failed or running task, the last submitted task is taken and must have succeeded;
      // a missing or non-SUCCESS status throws ClientException.
      cTaskName = tasks.get(tasks.size() - 1).getName();
      TaskStatus status = taskStatuses.get(cTaskName);
      if (status == null) {
        throw new ClientException("task status unknown. taskname=" + cTaskName);
      }
      // check if instance finished.
      if (!TaskStatus.Status.SUCCESS.equals(status.getStatus())) {

        throw new ClientException("task status: " + status.getStatus());
      }
    }

    return getTask(cTaskName);
  }
}
