/*
 * Stand-in for the service SDK's instance: one submitted run of tasks. On the local service
 * stand-in the tasks run when the instance is created; the instance records each task, its
 * status and its result under the warehouse's instances folder.
 */
package com.aliyun.odps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.aliyun.odps.commons.util.JacksonParser;

public class Instance {

  public enum Status {
    RUNNING, SUSPENDED, TERMINATED;

    public static Status fromString(String s) {
      return valueOf(s.trim().toUpperCase());
    }
  }

  public static class TaskStatus {
    public enum Status {
      WAITING, RUNNING, SUCCESS, FAILED, SUSPENDED, CANCELLED
    }

    private final String name;
    private Status status = Status.WAITING;
    private String type;

    TaskStatus(String name) {
      this.name = name;
    }

    /** The task's type: the simple name of its class, as "SQLTask". */
    public String getType() {
      return type;
    }

    public String getName() {
      return name;
    }

    public Status getStatus() {
      return status;
    }
  }

  /** A task's summary: its text, and counters by name (the local stand-in keeps none). */
  public static class TaskSummary extends LinkedHashMap<String, Object> {
    private final String text;

    TaskSummary(String text) {
      this.text = text;
    }

    public String getSummaryText() {
      return text;
    }
  }

  /** A task's result text and its format. */
  public static class Result {
    private final String text;

    Result(String text) {
      this.text = text;
    }

    public String getString() {
      return text;
    }

    public String getFormat() {
      // This is always "text" here, whereas the SDK reports the format the service returned.
      return "text";
    }

    @Override
    public String toString() {
      return text;
    }
  }

  /** Progress of one stage of a task; a local task runs as one stage with one worker. */
  public static class StageProgress {
    public enum Status {
      READY, WAITING, RUNNING, SUSPENDED, FAILED, TERMINATED, CANCELLED
    }

    private final String name;
    private final Status status;

    StageProgress(String name, Status status) {
      this.name = name;
      this.status = status;
    }

    public String getName() {
      return name;
    }

    public Status getStatus() {
      return status;
    }

    public int getTotalWorkers() {
      return 1;
    }

    public int getTerminatedWorkers() {
      return status == Status.TERMINATED || status == Status.FAILED ? 1 : 0;
    }

    public int getRunningWorkers() {
      return status == Status.RUNNING ? 1 : 0;
    }

    /** Records read and written by the stage; the local stand-in counts none. */
    public long getInputRecords() {
      return 0;
    }

    public long getOutputRecords() {
      return 0;
    }
  }

  /** An entry of the queue of instances of a project. */
  public static class InstanceQueueingInfo {
    public enum Status {
      RUNNING, SUSPENDED, TERMINATED, UNKNOWN
    }

    private final Instance instance;

    InstanceQueueingInfo(Instance instance) {
      this.instance = instance;
    }

    public String getId() {
      return instance.getId();
    }

    public String getProject() {
      return instance.getProject();
    }

    public int getPriority() {
      return instance.priority;
    }

    public String getUserAccount() {
      return instance.getOwner();
    }

    public String getJobName() {
      return instance.jobName;
    }

    public Date getStartTime() {
      return instance.getStartTime();
    }

    public Status getStatus() {
      return Status.valueOf(instance.getStatus().name());
    }

    public String getTaskType() {
      return instance.tasks.isEmpty() ? null : instance.tasks.get(0).getClass().getSimpleName();
    }

    public String getTaskName() {
      return instance.tasks.isEmpty() ? null : instance.tasks.get(0).getName();
    }

    public Double getProgress() {
      // This is only 0 or 1 here, whereas the SDK gives the service's fraction done.
      return instance.isTerminated() ? 1.0 : 0.0;
    }

    /** An extra property of the entry; the local queue records none. */
    public <T> T getProperty(String key, Class<T> type) {
      return null;
    }
  }

  private final Odps odps;
  private final String project;
  private final String id;
  private final List<Task> tasks = new ArrayList<>();
  private final Map<String, TaskStatus> taskStatus = new LinkedHashMap<>();
  private final Map<String, String> results = new LinkedHashMap<>();
  private Status status = Status.RUNNING;
  private final Date startTime = new Date();
  private Date endTime;
  private int priority = 9;
  private String jobName;
  private final Map<String, String> taskInfo = new LinkedHashMap<>();

  Instance(Odps odps, String project, String id) {
    this.odps = odps;
    this.project = project;
    this.id = id;
  }

  /** Runs each task in turn, records them and ends TERMINATED. */
  void start(List<Task> toRun) throws OdpsException {
    for (Task t : toRun) {
      if (t.getName() == null || t.getName().isEmpty()) {
        t.setName(t.getClass().getSimpleName() + "_" + tasks.size());
      }
      tasks.add(t);
      taskStatus.put(t.getName(), new TaskStatus(t.getName()));
      taskStatus.get(t.getName()).type = t.getClass().getSimpleName();
    }
    for (Task t : tasks) {
      TaskStatus ts = taskStatus.get(t.getName());
      ts.status = TaskStatus.Status.RUNNING;
      try {
        results.put(t.getName(), t.run(odps, this));
        ts.status = TaskStatus.Status.SUCCESS;
      } catch (OdpsException | RuntimeException e) {
        results.put(t.getName(), e.getMessage());
        ts.status = TaskStatus.Status.FAILED;
      }
    }
    status = Status.TERMINATED;
    endTime = new Date();
    record();
  }

  /** Registers a task that keeps running until the instance is stopped (a session's task). */
  void hold(Task t) throws OdpsException {
    tasks.add(t);
    TaskStatus ts = new TaskStatus(t.getName());
    ts.status = TaskStatus.Status.RUNNING;
    ts.type = t.getClass().getSimpleName();
    taskStatus.put(t.getName(), ts);
    record();
  }

  private void record() throws OdpsException {
    StringBuilder sb = new StringBuilder();
    sb.append("id\t").append(id).append("\nstatus\t").append(status).append('\n');
    for (Task t : tasks) {
      sb.append("task\t").append(t.getName()).append('\t').append(t.getClass().getSimpleName())
          .append('\t').append(taskStatus.get(t.getName()).getStatus()).append('\n')
          .append(t.getCommandText()).append("\nresult\n").append(results.get(t.getName()))
          .append('\n');
    }
    try {
      Path dir = Warehouse.instanceDir(project);
      Files.createDirectories(dir);
      Files.write(dir.resolve(id), sb.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  public String getId() {
    return id;
  }

  public String getProject() {
    return project;
  }

  public Odps getOdps() {
    return odps;
  }

  public String getOwner() {
    // This is the local user, not the submitter the service records as in the SDK.
    return System.getProperty("user.name");
  }

  public Status getStatus() {
    return status;
  }

  public Date getStartTime() {
    return startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public int getPriority() throws OdpsException {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public boolean isTerminated() {
    return status == Status.TERMINATED;
  }

  public boolean isSuccessful() throws OdpsException {
    for (TaskStatus ts : taskStatus.values()) {
      if (ts.getStatus() != TaskStatus.Status.SUCCESS) {
        return false;
      }
    }
    return isTerminated();
  }

  public String getJobName() throws OdpsException {
    return jobName;
  }

  void setJobName(String jobName) {
    this.jobName = jobName;
  }

  public java.util.Set<String> getTaskNames() throws OdpsException {
    return new java.util.LinkedHashSet<>(taskStatus.keySet());
  }

  /** The quota a task used; the local service stand-in keeps no quotas. */
  public String getTaskQuotaJson(String taskName) throws OdpsException {
    return "{}";
  }

  /** A task's name, status and result as JSON. */
  public String getTaskDetailJson2(String taskName) throws OdpsException {
    Map<String, String> detail = new LinkedHashMap<>();
    detail.put("Name", taskName);
    detail.put("Status", getTaskInfo(taskName, "status"));
    detail.put("Result", results.get(taskName));
    try {
      return JacksonParser.getObjectMapper().writeValueAsString(detail);
    } catch (java.io.IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  /** Stores a piece of information on a task, which getTaskInfo then returns. */
  public String setTaskInfo(String taskName, String key, String value) throws OdpsException {
    getTaskInfo(taskName, key);
    taskInfo.put(taskName + "\n" + key, value);
    return "";
  }

  public List<Task> getTasks() throws OdpsException {
    return new ArrayList<>(tasks);
  }

  public Map<String, TaskStatus> getTaskStatus() throws OdpsException {
    return new LinkedHashMap<>(taskStatus);
  }

  public Map<String, String> getTaskResults() throws OdpsException {
    return new LinkedHashMap<>(results);
  }

  public Map<String, Result> getTaskResultsWithFormat() throws OdpsException {
    Map<String, Result> m = new LinkedHashMap<>();
    results.forEach((k, v) -> m.put(k, new Result(v)));
    return m;
  }

  public List<StageProgress> getTaskProgress(String taskName) throws OdpsException {
    List<StageProgress> list = new ArrayList<>();
    TaskStatus ts = taskStatus.get(taskName);
    if (ts != null) {
      StageProgress.Status st;
      switch (ts.getStatus()) {
        case SUCCESS: st = StageProgress.Status.TERMINATED; break;
        case FAILED: st = StageProgress.Status.FAILED; break;
        case CANCELLED: st = StageProgress.Status.CANCELLED; break;
        case RUNNING: st = StageProgress.Status.RUNNING; break;
        default: st = StageProgress.Status.WAITING;
      }
      list.add(new StageProgress(taskName + "_stage", st));
    }
    return list;
  }

  public InstanceQueueingInfo getQueueingInfo() throws OdpsException {
    return new InstanceQueueingInfo(this);
  }

  /** A piece of information about a task: "status" gives its status, "result" its result text. */
  public String getTaskInfo(String taskName, String key) throws OdpsException {
    TaskStatus ts = taskStatus.get(taskName);
    if (ts == null) {
      throw new NoSuchObjectException("No task " + taskName + " in instance " + id);
    }
    if (taskInfo.containsKey(taskName + "\n" + key)) {
      return taskInfo.get(taskName + "\n" + key);
    }
    if ("status".equals(key)) {
      return ts.getStatus().name();
    }
    return "result".equals(key) ? results.get(taskName) : null;
  }

  public TaskSummary getTaskSummary(String taskName) throws OdpsException {
    return results.containsKey(taskName) ? new TaskSummary(results.get(taskName)) : null;
  }

  /**
   * Unlike the SDK, which polls until the instance terminates, this checks once, so a task still
   * running throws at once.
   */
  public void waitForSuccess() throws OdpsException {
    for (TaskStatus ts : taskStatus.values()) {
      if (ts.getStatus() != TaskStatus.Status.SUCCESS) {
        throw new OdpsException(ts.getName() + " " + ts.getStatus() + ": " + results.get(ts.getName()));
      }
    }
  }

  /**
   * This takes effect at once, whereas the SDK only asks the service to stop the instance.
   */
  public void stop() throws OdpsException {
    for (TaskStatus ts : taskStatus.values()) {
      if (ts.status == TaskStatus.Status.WAITING || ts.status == TaskStatus.Status.RUNNING) {
        ts.status = TaskStatus.Status.CANCELLED;
      }
    }
    status = Status.TERMINATED;
  }

  /**
   * Asks the service to start the worker of the log id under a debugger that joins the debug proxy
   * under the debug id. The local service runs no workers of its own, so there is none to debug.
   */
  public String startDebug(String logId, String debugId) throws OdpsException {
    throw new OdpsException("The local service runs no worker " + logId + " to debug");
  }

  /** The file where the instance is recorded. */
  Path recordFile() throws OdpsException {
    return Warehouse.instanceDir(project).resolve(id);
  }

  @Override
  public String toString() {
    return id;
  }
}
