package com.aliyun.odps.compiler.explain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One physical plan of a data task: its tasks by name, in plan order, and the names of the jobs it
 * depends on.
 */
public class Job {

  public String name;
  public List<String> parentsJobs = new ArrayList<>();
  /**
   * Insertion order keeps values() in plan order; a task added again under the same name replaces
   * the earlier one but keeps its place.
   */
  private final Map<String, Task> tasks = new LinkedHashMap<>();

  public Job(String name) {
    this.name = name;
  }

  public void addTask(Task task) {
    tasks.put(task.name, task);
  }

  public Task get(String taskName) {
    // Null for a name the job does not hold.
    return tasks.get(taskName);
  }

  public Collection<Task> values() {
    return tasks.values();
  }
}
