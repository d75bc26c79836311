/*
 * Submits a job with no input table whose tasks only sleep, then prints its map and reduce
 * progress once a second until it completes. A task with id n sleeps n seconds, so tasks finish
 * one after another and progress rises in steps. Mapper2 throws in task 5 and Reducer2 throws in
 * task 3, so the negative options show progress when a task fails. The single argument picks the
 * mapper and reducer pair and whether the job has a reduce stage.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;
import com.aliyun.odps.mapreduce.RunningJob;

import java.io.IOException;

public class TestGetProgress {

  /**
   * Overriding run means no records are read; task 4, for example, ends about four seconds after
   * it starts.
   */
  public static class Mapper1 extends Mapper {
    public void run(MapContext context) throws IOException, InterruptedException {
      int taskId = context.getTaskAttemptID().getTaskId();
      Thread.sleep(taskId * 1000);
      System.err.println("Mapper " + taskId + "finish");
    }
  }
  
  public static class Reducer1 extends Reducer {
    public void run(ReduceContext context) throws IOException, InterruptedException {
      int taskId = context.getTaskAttemptID().getTaskId();
      Thread.sleep(taskId * 1000);
      System.err.println("Reducer " + taskId + "finish");
    }
  }
  
  /**
   * Same as Mapper1, except task 5 throws before sleeping.
   */
  public static class Mapper2 extends Mapper {
    public void run(MapContext context) throws IOException, InterruptedException {
      int taskId = context.getTaskAttemptID().getTaskId();

      if (taskId == 5) {
        throw new RuntimeException("exception in map 5");
      }

      Thread.sleep(taskId * 1000);
      System.err.println("Mapper " + taskId + "finish");
    }
  }

  /**
   * Same as Reducer1, except task 3 throws before sleeping.
   */
  public static class Reducer2 extends Reducer {
    public void run(ReduceContext context) throws IOException, InterruptedException {
      int taskId = context.getTaskAttemptID().getTaskId();

      if (taskId == 3) {
        throw new RuntimeException("exception in reduce 3");
      }

      Thread.sleep(taskId * 1000);
      System.err.println("Reducer " + taskId + "finish");
    }
  }

  public static void main(String args[]) throws IOException, InterruptedException {
    if (args.length != 1) {
      System.err.println("Usage: TestGetProgress <option>");
      System.exit(2);
    }

    RunningJob job = null;
    if ("positive-map-only".equals(args[0])) {
      JobConf conf = new JobConf();
      conf.setMapperClass(Mapper1.class);
      // setAllowNoInput lets the job run with no input table, and the 20 map tasks are set
      // explicitly.
      conf.setAllowNoInput(true);
      conf.setNumMapTasks(20);
      // Zero reduce tasks makes the job map-only, so reduceProgress has no reducers to report on.
      conf.setNumReduceTasks(0);
      // submitJob returns without waiting, unlike runJob, which is what lets the loop below poll
      // progress while the job runs.
      job = JobClient.submitJob(conf);
    }
    else if ("negative-map-only".equals(args[0])) {
      JobConf conf = new JobConf();
      conf.setMapperClass(Mapper2.class);
      conf.setAllowNoInput(true);
      conf.setNumMapTasks(20);
      conf.setNumReduceTasks(0);
      job = JobClient.submitJob(conf);
    }
    else if ("positive-regular".equals(args[0])) {
      JobConf conf = new JobConf();
      conf.setMapperClass(Mapper1.class);
      conf.setReducerClass(Reducer1.class);
      conf.setAllowNoInput(true);
      conf.setNumMapTasks(20);
      conf.setNumReduceTasks(10);
      job = JobClient.submitJob(conf); 
    }
    else if ("negative-regualar-map".equals(args[0])) {
      JobConf conf = new JobConf();
      conf.setMapperClass(Mapper2.class);
      conf.setReducerClass(Reducer1.class);
      conf.setAllowNoInput(true);
      conf.setNumMapTasks(20);
      conf.setNumReduceTasks(10);
      job = JobClient.submitJob(conf);
    }
    else if ("negative-regualar-reduce".equals(args[0])) {
      JobConf conf = new JobConf();
      conf.setMapperClass(Mapper1.class);
      conf.setReducerClass(Reducer2.class);
      conf.setAllowNoInput(true);
      conf.setNumMapTasks(20);
      conf.setNumReduceTasks(10);
      job = JobClient.submitJob(conf);
    }
    
    // Polls once per second until isComplete reports true.
    while (! job.isComplete()) {
      System.out.println("mapProgress: " + job.mapProgress() + "\t reduceProgress: " + job.reduceProgress());
      Thread.sleep(1000);
    }
  }
}
