/*
 * Runs a word-count job that fails its first attempt in the stage named by the third argument,
 * which is stored as "error.point" (default "map"). In map mode the mapper's cleanup writes a
 * map_error row and throws, and the combiner throws too. In reduce mode the first reduce call
 * writes a reduce_error row and throws. Only attempt 0 fails, so retried attempts go on normally.
 * The reducer writes nothing outside that failing case.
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
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.Iterator;

public class TestBug244982 {

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {

    private final static LongWritable one = new LongWritable(1);
    private Text word = new Text();

    public void map(LongWritable key, Record val,
                    MapContext<Text, LongWritable> context
    ) throws IOException, InterruptedException {
      for (int i = 0; i < val.size(); i++) {
        word.set(val.get(i).toString());
        context.write(word, one);
      }
    }

    @Override
    protected void cleanup(MapContext<Text, LongWritable> context) throws IOException, InterruptedException {
      // getAttempt() is 0 only on the first try, so a retried task skips this block.
      if (context.getConfiguration().get("error.point", "map").equals("map")
              && context.getTaskAttemptID().getAttempt() == 0) {
        Record record = context.createOutputRecord();
        record.set(0, new Text("map_error"));
        record.set(1, new LongWritable(1));
        // The marker row is written before the exception, so it belongs to the attempt that fails.
        context.write(record);
        throw new IOException("map error");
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
      // The combiner runs inside the map task, so map mode also fails attempt 0 here, before any
      // combined output is written.
      if (context.getConfiguration().get("error.point", "map").equals("map")
              && context.getTaskAttemptID().getAttempt() == 0) {
        throw new IOException("combiner error");
      }
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      result.set(sum);
      context.write(key, result);
    }
  }

  public static class SumReducer extends
          Reducer<Text, LongWritable> {
    @Override
    public void reduce(Text key,
                       Iterable<LongWritable> values,
                       ReduceContext<Text, LongWritable> context)
            throws IOException, InterruptedException {
      // The first key reaching a reduce task on attempt 0 triggers the failure.
      if (context.getConfiguration().get("error.point", "map").equals("reduce")
              && context.getTaskAttemptID().getAttempt() == 0) {
        Record record = context.createOutputRecord();
        record.set(0, new Text("reduce_error"));
        record.set(1, new LongWritable(1));
        context.write(record);
        throw new IOException("reduce error");
      }
    }
  }

  public static void main(String[] args) throws Exception {
    // Needs input table, output table and the error point.
    if (args.length != 3) {
      System.err.println("Usage: xxx <in_table> <out_table> map|reduce");
      System.exit(2);
    }

    JobConf conf = new JobConf();
    conf.setMapperClass(TokenizerMapper.class);
    conf.setCombinerClass(SumCombiner.class);
    conf.setReducerClass(SumReducer.class);
    conf.setMapOutputKeyClass(Text.class);
    conf.setMapOutputValueClass(LongWritable.class);
    TableInputFormat.addInput(new TableInfo(args[0]), conf);
    TableOutputFormat.addOutput(new TableInfo(args[1]), conf);
    // Any value other than map or reduce turns off both failures.
    conf.set("error.point", args[2]);
    JobClient.runJob(conf);
  }
}
