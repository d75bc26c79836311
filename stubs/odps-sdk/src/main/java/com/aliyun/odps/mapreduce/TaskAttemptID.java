/* Stand-in for the old MapReduce API's task attempt id: the task's index and its attempt number. */
package com.aliyun.odps.mapreduce;

public class TaskAttemptID {

  private final String kind;
  private final int taskId;
  private final int attempt;

  public TaskAttemptID(String kind, int taskId, int attempt) {
    this.kind = kind;
    this.taskId = taskId;
    this.attempt = attempt;
  }

  public int getTaskId() {
    return taskId;
  }

  public int getAttempt() {
    return attempt;
  }

  @Override
  public String toString() {
    return String.format("%s_%06d_%d", kind, taskId, attempt);
  }
}
