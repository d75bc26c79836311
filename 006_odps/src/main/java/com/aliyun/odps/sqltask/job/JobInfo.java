/*
 * Gson-bound description of a job: its tasks with instance counts and CPU and memory resources,
 * its input and output pipes, and its mode flags.
 */
package com.aliyun.odps.sqltask.job;

import java.util.List;
import java.util.Map;

public class JobInfo {
  public String name;
  /**
   * Stays false when the field is absent, because Gson runs field initializers through the
   * implicit no-arg constructor.
   */
  public Boolean using_dag2 = false;

  public List<Object[]> tasklist;

  public Map<String, Task> tasks;

  public List<Pipes> input_pipes;
  public List<Pipes> output_pipes;

  public String service_mode;



  public String hbo_explode_ratio = null;
  public Integer instance_count;
  public String jobconf_version = null;
  public String pipe_mode = null;
  public Boolean hbo_plan_enabled;

  public static class Task {
    public Resource Resource;
    public long InstanceCount;
  }

  public static class Resource {
    public long Memory;
    public long CPU;
  }

  public static class Pipes {
    public String task;
    public String ap;
    public int split;
  }



}
