/*
 * Runs one map task with no input that generates a large number of distinct keys, each 90 'x'
 * characters followed by a counter, with a combiner and eight reduce tasks. The map task's memory
 * and sort buffer are set high for this load. The reducer's run is empty, so reduce tasks consume
 * nothing and write nothing.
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
import java.util.Iterator;

public class TestBug223098 {

  public static class MapperClass extends Mapper<Text, LongWritable> {

    public void run(MapContext<Text, LongWritable> context)
            throws IOException, InterruptedException {
      char[] chars = new char[90];
      for (int i = 0; i < chars.length; i++) {
        chars[i] = 'x';
      }
      String str = new String(chars);

      // The default applies only when the key is unset, and main always sets it from args[0].
      long len = context.getConfiguration().getLong("record.number", 30971520L);
      LongWritable value = new LongWritable(1);

      for (long i = 0; i < len; ++i) {
        // Every key is written once with value 1, so each group the combiner sees sums to 1.
        context.write(new Text(str + i), value);
      }
    }
  }

  public static class SumCombiner
          extends Combiner<Text, LongWritable> {
    private LongWritable result = new LongWritable();

    @Override
    protected void combine(Text key,
                           Iterable<LongWritable> values,
                           CombineContext<Text, LongWritable> context)
            throws IOException, InterruptedException {
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      result.set(sum);
      context.write(key, result);
    }
  }

  public static class ReducerClass
          extends Reducer<Text, LongWritable> {

    /**
     * The empty body skips the normal reduce loop, so no key is read and no output is written.
     */
    public void run(ReduceContext<Text, LongWritable> context)
            throws IOException, InterruptedException {
    }
  }

  public static void main(String[] args) throws Exception {
    JobConf conf = new JobConf();
    conf.setMapperClass(MapperClass.class);
    conf.setCombinerClass(SumCombiner.class);
    conf.setReducerClass(ReducerClass.class);
    conf.setAllowNoInput(true);
    conf.setNumMapTasks(1);
    conf.setNumReduceTasks(8);
    // These settings size the map task for a large sort buffer and the sort buffer itself.
    conf.setMemoryForMapTask(3000L);
    conf.setSortMB(1500);

    // args[0] is required: a missing argument throws ArrayIndexOutOfBoundsException, and a
    // non-numeric one throws NumberFormatException.
    conf.setLong("record.number", Long.parseLong(args[0]));

    conf.setMapOutputKeyClass(Text.class);
    conf.setMapOutputValueClass(LongWritable.class);
    JobClient.runJob(conf);
  }

}
