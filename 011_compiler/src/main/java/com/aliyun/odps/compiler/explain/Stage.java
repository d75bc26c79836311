package com.aliyun.odps.compiler.explain;

import java.util.ArrayList;
import java.util.List;

/**
 * The explained plans of one data task: a job per physical plan, in the order of the data task.
 */
public class Stage {

  /**
   * Mutable and handed out as is: callers fill it through getJobList.
   */
  private final List<Job> jobList = new ArrayList<>();

  public List<Job> getJobList() {
    return jobList;
  }
}
