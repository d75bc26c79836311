/*
 * Checks how many map and reduce tasks the framework launches for a job that has no input and
 * tasks that do nothing. Both task classes override run with empty bodies, and ALLOW_NO_INPUT lets
 * the job start without an input table. After runJob returns, main compares the launched-maps and
 * launched-reduces counters with the two arguments and throws IOException on any mismatch.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.mapreduce.Counter;
import com.aliyun.odps.mapreduce.Counters;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;
import com.aliyun.odps.mapreduce.RunningJob;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class TestReduceNum {

  public static class EmptyMapper extends Mapper<LongWritable, NullWritable> {
    /**
     * Overriding run replaces the base class's record loop, so no records are read or written.
     */
    @Override
    public void run(MapContext<LongWritable, NullWritable> context) throws IOException {
    }
  }

  public static class EmptyReducer extends Reducer<LongWritable, NullWritable> {
    @Override
    public void run(ReduceContext<LongWritable, NullWritable> context) throws IOException {
    }
  }

  public static void main(String args[]) throws IOException {

    // The job sets no reduce task count, so the second argument states the number the framework
    // picks by itself.
    if (args.length != 2) {
      System.err.println("TestReduceNum <map num> <expected reduce num>");
      System.exit(1);
    }

    JobConf conf = new JobConf();

    conf.setMapperClass(EmptyMapper.class);
    conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
    conf.setReducerClass(EmptyReducer.class);
    conf.setMapOutputKeyClass(LongWritable.class);
    conf.setMapOutputValueClass(NullWritable.class);

    RunningJob job = JobClient.runJob(conf);

    // Arguments are parsed only after the job finishes, so a non-numeric value fails after the job
    // has already run.
    long expectedMapNum = Long.parseLong(args[0]);
    long expectedReduceNum = Long.parseLong(args[1]);

    Counters counters = job.getCounters();

    verifyCounters(counters, expectedMapNum, expectedReduceNum);
  }

  /**
   * Both counters are found by group name and counter name, and each must exactly equal its
   * expected value.
   */
  private static void verifyCounters(Counters counters, long expectedMapNum, long expectedReduceNum)
      throws IOException {
    Counter mapNum = counters.findCounter("com.alibaba.alsario.wrapper.counter.JobCounter",
        "TOTAL_LAUNCHED_MAPS");
    Counter reduceNum = counters.findCounter("com.alibaba.alsario.wrapper.counter.JobCounter",
        "TOTAL_LAUNCHED_REDUCES");

    if (mapNum.getValue() != expectedMapNum) {
      throw new IOException("map num is not equal to " + expectedMapNum);
    }

    if (reduceNum.getValue() != expectedReduceNum) {
      throw new IOException("reduce num is not equal to " + expectedReduceNum);
    }
  }
}
