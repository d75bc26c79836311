/* Stand-in for the service SDK's job: several tasks submitted in one instance. */
package com.aliyun.odps;

import java.util.ArrayList;
import java.util.List;

public class Job {
  private String name;
  private int priority = 9;
  private final List<Task> tasks = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public void addTask(Task task) {
    tasks.add(task);
  }

  public List<Task> getTasks() {
    return tasks;
  }
}
