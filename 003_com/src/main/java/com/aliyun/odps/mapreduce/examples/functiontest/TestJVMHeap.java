/*
 * Submits a job with one map task and no input, in which the mapper and the reducer each allocate
 * a configurable number of large Integer arrays and keep them reachable. This checks how much heap
 * the memory settings given on the command line allow. The counts travel from main to the tasks
 * through the keys "map.array.count" and "reduce.array.count", and both default to 1 when unset.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestJVMHeap {

  public static class ArrayMapper extends Mapper<Text, LongWritable> {

    public void run(MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      Configuration conf = context.getConfiguration();
      int checkNum = conf.getInt("map.array.count", 1);
      List<Object> mapArrays = new ArrayList<Object>();
      int taskId = context.getTaskAttemptID().getTaskId();
      // The test --checkNum >= 0 runs the body exactly checkNum times: a count of 3 gives 3
      // arrays, and a count of 0 or less gives none.
      while (--checkNum >= 0) {
        Integer[] array = new Integer[16 * 1024 * 1024];// 64M
        // Arrays.fill boxes taskId once, so every slot refers to the same Integer and the memory
        // goes to the 16,777,216 references rather than to distinct objects.
        Arrays.fill(array, taskId);
        // Holding each array in the list keeps it reachable until run returns, so earlier arrays
        // can't be reclaimed and heap use grows with the count.
        mapArrays.add(array);
      }
    }
  }

  public static class ArrayReducer extends Reducer<Text, LongWritable> {

    public void run(ReduceContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      Configuration conf = context.getConfiguration();
      int checkNum = conf.getInt("reduce.array.count", 1);
      List<Object> mapArrays = new ArrayList<Object>();
      int taskId = context.getTaskAttemptID().getTaskId();
      // Same allocation loop as the mapper, driven by the reduce-side count.
      while (--checkNum >= 0) {
        Integer[] array = new Integer[16 * 1024 * 1024];// 64M
        Arrays.fill(array, taskId);
        mapArrays.add(array);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 4) {
      System.err.println("Usage: <map mem> <map array count> <reduce mem> <reduce array count>");
      System.exit(2);
    }
    JobConf job = new JobConf();
    job.setMapperClass(ArrayMapper.class);
    job.setReducerClass(ArrayReducer.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);
    job.setAllowNoInput(true);
    job.setNumMapTasks(1);
    // args[0] and args[2] are parsed as longs and passed as they are to the memory setters. The
    // array counts are stored as strings and read back with getInt in the tasks.
    long mapMem = Long.parseLong(args[0]);
    job.setMemoryForMapTask(mapMem);
    job.set("map.array.count", args[1]);
    long reduceMem = Long.parseLong(args[2]);
    job.setMemoryForReduceTask(reduceMem);
    job.set("reduce.array.count", args[3]);
    job.setMaxMapAttempts(0);
    job.setMaxReduceAttempts(0);

    JobClient.runJob(job);
  }

}
