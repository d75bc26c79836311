/*
 * Checks that the value given to setIndexPercentForSortMB reaches the map task as
 * "odps.mapred.io.sort.record.percent". main also stores the same argument unchanged under
 * "percent", and the mapper fails if the two differ. The mapper then writes record.number distinct
 * keys to load the map-side sort with that setting. Every key is unique, so the combiner only ever
 * sums counts of 1, and the reducer discards its input.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.CombineContext;
import com.aliyun.odps.mapreduce.Combiner;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;

public class TestIOSortRecordPercent {

  public static class MapperClass extends Mapper<Text, LongWritable> {
    @Override
    public void run(MapContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      // Both reads default to 0.05, so the key being absent on both sides still compares equal.
      // The exact float comparison holds because both values were parsed from the same argument.
      float percent = context.getConfiguration().getFloat("percent", 0.05f);
      float percent2 = context.getConfiguration().getFloat("odps.mapred.io.sort.record.percent", 0.05f);
      if (percent != percent2) {
        throw new IOException("unmatch: expected: " + percent + ", but: " + percent2);
      }

      // 90 'x' characters plus the record index make every key distinct; record 42 becomes ninety
      // x's followed by "42".
      char[] chars = new char[90];
      for (int i = 0; i < chars.length; ++i) {
        chars[i] = 'x';
      }
      String chars_str = new String(chars);

      // Defaults to 1,048,576 records when unset, although main always sets it.
      long recordCount = context.getConfiguration().getLong("record.number", 1024L * 1024L);

      LongWritable ONE = new LongWritable(1);
      for (long i = 0; i < recordCount; ++i) {
        Text word = new Text(chars_str + i);
        context.write(word, ONE);
      }
    }
  }

  public static class SumCombiner extends Combiner<Text, LongWritable> {

    private LongWritable result = new LongWritable();

    @Override
    protected void combine(Text key, Iterable<LongWritable> values,
        CombineContext<Text, LongWritable> context) throws IOException, InterruptedException {
      // Adds up the partial counts for one key, for example two values of 1 give 2.
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      result.set(sum);
      context.write(key, result);
    }

  }

  public static class ReducerClass extends Reducer<Text, LongWritable> {
    /**
     * An empty run means nothing is written; the job exists to exercise the map-side sort and
     * combine.
     */
    @Override
    public void run(ReduceContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      // do nothing
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("Usage: TestIOSortRecordPercent <io.sort.record.percent> <record.number>");
      System.exit(2);
    }

    // 启动MR作业
    JobConf conf = new JobConf();
    conf.setMapperClass(MapperClass.class);
    conf.setCombinerClass(SumCombiner.class);
    conf.setReducerClass(ReducerClass.class);
    conf.setAllowNoInput(true);
    conf.setNumMapTasks(1);
    conf.setNumReduceTasks(4);
    conf.setIndexPercentForSortMB(Float.parseFloat(args[0]));
    conf.set("percent", args[0]);
    conf.setLong("record.number", Long.parseLong(args[1]));
    conf.setMapOutputKeyClass(Text.class);
    conf.setMapOutputValueClass(LongWritable.class);

    JobClient.runJob(conf);
  }

}
