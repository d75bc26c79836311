/*
 * Runs a word-count job over a table and checks that enum-based user counters add up across tasks.
 * Each map task's setup adds one to MAP_TASKS and TOTAL_TASKS, and each reduce task's setup adds
 * one to REDUCE_TASKS and TOTAL_TASKS. verify then requires positive map and reduce counts that
 * sum to TOTAL_TASKS. main runs the same configuration twice, once through JobClient.runJob and
 * once through Job.submit and waitForCompletion, and verifies the counters of both.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.Counter;
import com.aliyun.odps.mapreduce.Counters;
import com.aliyun.odps.mapreduce.Job;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestUserDefinedCounters {
  public static final Log LOG = LogFactory
      .getLog(TestUserDefinedCounters.class);

  enum MyCounter {
    TOTAL_TASKS, MAP_TASKS, REDUCE_TASKS
  }

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {

    private static final LongWritable one = new LongWritable(1);
    private Text word = new Text();

    @Override
    protected void setup(MapContext<Text, LongWritable> context
    ) throws IOException, InterruptedException {
      super.setup(context);
      // The counting happens in setup rather than map, so each task adds exactly one however many
      // records it reads.
      Counter mapTaskCounter = context.getCounter(MyCounter.MAP_TASKS);
      Counter totalTasksCounter = context.getCounter(MyCounter.TOTAL_TASKS);
      mapTaskCounter.increment(1L);
      totalTasksCounter.increment(1L);

    }

    public void map(LongWritable key, Record record, MapContext<Text, LongWritable> context
    ) throws IOException, InterruptedException {
      // Every column of the record is turned into a word through toString and counted once,
      // whatever its type, so a row ("a", 3) emits ("a", 1) and ("3", 1).
      for (int i = 0; i < record.size(); i++) {
        word.set(record.get(i).toString());
        context.write(word, one);
      }
    }
  }

  /**
   * A reducer class that just emits the sum of the input values.
   */
  public static class SumReducer extends Reducer<Text, LongWritable> {
    private LongWritable result = new LongWritable();
    private Record record = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context
    ) throws IOException, InterruptedException {
      record = context.createOutputRecord();
      Counter reduceTasksCounter = context.getCounter(MyCounter.REDUCE_TASKS);
      Counter totalTasksCounter = context.getCounter(MyCounter.TOTAL_TASKS);
      reduceTasksCounter.increment(1L);
      totalTasksCounter.increment(1L);
    }

    @Override
    public void reduce(Text key, Iterable<LongWritable> values,
                       ReduceContext<Text, LongWritable> context
    ) throws IOException, InterruptedException {
      // The row holds the word in column 0 and its total in column 1; the output record is created
      // once in setup and refilled for each key.
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      result.set(sum);
      record.set(0, key);
      record.set(1, result);
      context.write(record);
    }
  }

  public static void verify(Counters counters) throws IOException {
    long mapCounterValue =
        counters.findCounter(MyCounter.MAP_TASKS).getValue();
    long reduceCounterValue =
        counters.findCounter(MyCounter.REDUCE_TASKS).getValue();
    long totalCounterValue =
        counters.findCounter(MyCounter.TOTAL_TASKS).getValue();
    // For example, 3 map tasks and 1 reduce task give m=3, r=1, total=4, which passes; a total of
    // anything other than 4 throws.
    if (mapCounterValue <= 0 || reduceCounterValue <= 0
        || mapCounterValue + reduceCounterValue != totalCounterValue) {
      throw new IOException("Counter error: m: " + mapCounterValue
          + ", r: " + reduceCounterValue
          + ", total: " + totalCounterValue);
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err
          .println("Usage: com.aliyun.odps.mapreduce.examples.functiontest.TestUserDefinedCounters <in_table> <out_table>");
      System.exit(2);
    }
    JobConf job = new JobConf();
    job.setMapperClass(TokenizerMapper.class);
    job.setReducerClass(SumReducer.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);

    TableInputFormat.addInput(new TableInfo(args[0], ""), job);
    TableOutputFormat.addOutput(new TableInfo(args[1], ""), job);

    // The copy is taken before the first run, so the second submission starts from the same
    // settings and tests the counters through the Job API rather than JobClient.
    JobConf jobCopy = new JobConf(job);
    Counters counters = JobClient.runJob(job).getCounters();
    verify(counters);

    Job newJob = new Job(jobCopy);
    newJob.submit();
    newJob.waitForCompletion(true);
    Counters newCounters = newJob.getCounters();
    verify(newCounters);

    System.exit(0);
  }

}
