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

import com.aliyun.odps.data.Record;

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

    TaskStatus(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public Status getStatus() {
      return status;
    }
  }

  public static class TaskSummary {
    private final String text;

    TaskSummary(String text) {
      this.text = text;
    }

    public String getSummaryText() {
      return text;
    }

    public String getJsonSummary() {
      return "{}";
    }
  }

  /** Progress of one stage of a task; on the local stand-in a task is one stage of one worker. */
  public static class StageProgress {
    private final boolean terminated;

    StageProgress(boolean terminated) {
      this.terminated = terminated;
    }

    public String getName() {
      return "Stage1";
    }

    public int getTotalWorkers() {
      return 1;
    }

    public int getTerminatedWorkers() {
      return terminated ? 1 : 0;
    }
  }

  /** Result records of a task whose output a job reads (an SQL query's rows). */
  static class RecordResult {
    final List<Record> records;

    RecordResult(List<Record> records) {
      this.records = records;
    }
  }

  private final Odps odps;
  private final String project;
  private final String id;
  private final List<Task> tasks = new ArrayList<>();
  private final Map<String, TaskStatus> taskStatus = new LinkedHashMap<>();
  private final Map<String, String> results = new LinkedHashMap<>();
  final Map<String, List<Record>> records = new LinkedHashMap<>();
  private Status status = Status.RUNNING;
  private final Date startTime = new Date();
  private Date endTime;
  private int priority = 9;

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

  void setRecords(String taskName, List<Record> rows) {
    records.put(taskName, rows);
  }

  List<Record> getRecords(String taskName) throws OdpsException {
    List<Record> r = records.get(taskName);
    if (r == null) {
      throw new OdpsException("Task " + taskName + " of instance " + id + " has no record result: "
                              + results.get(taskName));
    }
    return r;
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

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public boolean isTerminated() {
    return status == Status.TERMINATED;
  }

  public boolean isSuccessful() {
    for (TaskStatus ts : taskStatus.values()) {
      if (ts.getStatus() != TaskStatus.Status.SUCCESS) {
        return false;
      }
    }
    return isTerminated();
  }

  public List<Task> getTasks() {
    return new ArrayList<>(tasks);
  }

  public Map<String, TaskStatus> getTaskStatus() {
    return new LinkedHashMap<>(taskStatus);
  }

  public Map<String, String> getTaskResults() {
    return new LinkedHashMap<>(results);
  }

  public java.util.Set<String> getTaskNames() {
    return new java.util.LinkedHashSet<>(taskStatus.keySet());
  }

  public List<StageProgress> getTaskProgress(String taskName) {
    List<StageProgress> list = new ArrayList<>();
    TaskStatus ts = taskStatus.get(taskName);
    if (ts != null) {
      list.add(new StageProgress(ts.getStatus() != TaskStatus.Status.WAITING
                                 && ts.getStatus() != TaskStatus.Status.RUNNING));
    }
    return list;
  }

  public TaskSummary getTaskSummary(String taskName) {
    return results.containsKey(taskName) ? new TaskSummary(results.get(taskName)) : null;
  }

  public void waitForSuccess() throws OdpsException {
    for (TaskStatus ts : taskStatus.values()) {
      if (ts.getStatus() != TaskStatus.Status.SUCCESS) {
        throw new OdpsException(ts.getName() + " " + ts.getStatus() + ": " + results.get(ts.getName()));
      }
    }
  }

  public void stop() {
    for (TaskStatus ts : taskStatus.values()) {
      if (ts.status == TaskStatus.Status.WAITING || ts.status == TaskStatus.Status.RUNNING) {
        ts.status = TaskStatus.Status.CANCELLED;
      }
    }
    status = Status.TERMINATED;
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
