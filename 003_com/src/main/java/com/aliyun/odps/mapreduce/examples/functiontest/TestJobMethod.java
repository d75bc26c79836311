/*
 * Exercises the asynchronous job handle by running a word-count job twice over the same input and
 * output tables. The first job is submitted, polled every two seconds until complete, possibly
 * killed at random on the way, and then a second submit of that handle must throw. The second job
 * runs through waitForCompletion and must succeed. configJob gives both jobs the same mapper,
 * combiner, reducer, map output types and tables.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.CombineContext;
import com.aliyun.odps.mapreduce.Combiner;
import com.aliyun.odps.mapreduce.Job;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestJobMethod {
  public static final Log LOG = LogFactory.getLog(TestJobMethod.class);

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {

    private final static LongWritable one = new LongWritable(1);
    private Text word = new Text();

    @Override
    protected void setup(MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      super.setup(context);
    }

    public void map(LongWritable key, Record record, MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {

      // Emits one (column string, 1) pair per column, so a row with columns "a" and "b" gives two
      // pairs.
      for (int i = 0; i < record.size(); i++) {
        word.set(record.get(i).toString());
        context.write(word, one);
      }
    }
  }

  public static class SumCombiner extends Combiner<Text, LongWritable> {

    private LongWritable result = new LongWritable();

    @Override
    protected void combine(Text key, Iterable<LongWritable> values,
        CombineContext<Text, LongWritable> context) throws IOException, InterruptedException {
      // Partial sums per key; the reducer adds the partials the same way, so totals match whether
      // or not the combiner runs.
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      result.set(sum);
      context.write(key, result);
    }

  }

  public static class SumReducer extends Reducer<Text, LongWritable> {

    private LongWritable sum = new LongWritable();
    /**
     * Made once in setup and refilled per key, with column 0 holding the word and column 1 the
     * total.
     */
    private Record result = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      // this record only create once
      result = context.createOutputRecord();
    }

    public void reduce(Text key, Iterable<LongWritable> values,
        ReduceContext<Text, LongWritable> context)
        throws IOException, InterruptedException {

      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      this.sum.set(sum);
      result.set(0, key);
      result.set(1, this.sum);

      context.write(result);
    }
  }

  /**
   * Only sets classes and tables and doesn't start anything; both handles are configured here
   * before they are submitted.
   */
  private static void configJob(Job job, String inputTable, String outputTable) throws IOException {
    job.setMapperClass(TokenizerMapper.class);
    job.setCombinerClass(SumCombiner.class);
    job.setReducerClass(SumReducer.class);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);

    TableInfo inputInfo = new TableInfo(inputTable);
    TableInputFormat.addInput(inputInfo, job);

    TableInfo outputInfo = new TableInfo(outputTable);
    TableOutputFormat.addOutput(outputInfo, job);
  }

  public static void main(String[] args) throws Exception {

    if (args.length != 2) {
      System.err.println("Usage: wordcount <in_table> <out_table>");
      System.exit(2);
    }

    // test Handle for first job
    {
      Job job = new Job();
      String inputTable = args[0];
      String outputTable = args[1];
      configJob(job, inputTable, outputTable);
      // submit returns without waiting for the job, which is why the loop below polls isComplete.
      job.submit();
      System.err.println("Start to run first job");

      boolean killed = false;
      while (!job.isComplete()) {
        System.err.println("Job running ... ");
        Thread.sleep(2000);
        // random kill job
        if (!killed && new Random().nextInt() % 3 == 0) {
          // Reached for about one poll in three, since nextInt() may be negative and % 3 yields
          // -2..2. The killed flag keeps killJob to one call, and the loop goes on polling until
          // the killed job reports complete.
          System.err.println("Kill job randomly ...");
          killed = true;
          job.killJob();
        }
      }
      // A killed job isn't expected to succeed, so success is checked only when no kill was
      // issued.
      if (!killed && !job.isSuccessful()) {
        throw new Exception("Job failed!");
      }
      System.out.println("First job complete");

      // Any exception from the repeated submit counts as the expected outcome; a normal return
      // makes main throw.
      boolean exception = false;
      try {
        // job can only submit once
        job.submit();
      } catch (Exception e) {
        exception = true;
      }
      if (!exception) {
        throw new Exception("Expect exception, but not occur.");
      }
    }

    // start another job, test Handle
    {
      System.err.println("Start to run second job");
      Job job = new Job();
      String inputTable = args[0];
      String outputTable = args[1];
      configJob(job, inputTable, outputTable);
      // waitForCompletion blocks until the job ends and returns whether it succeeded.
      if (!job.waitForCompletion(true)) {
        throw new Exception("Job failed!");
      }
      System.out.println("Second job complete");
    }
  }
}
