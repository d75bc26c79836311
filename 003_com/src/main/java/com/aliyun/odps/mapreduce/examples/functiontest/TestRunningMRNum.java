/*
 * Checks that the map and reduce task counts a job asks for are the counts each task sees. main
 * stores the requested counts in the job under "map.num" and "reduce.num". verifyMRNum, called
 * from every mapper and reducer here, compares them with the context's counts and throws on a
 * mismatch. With at most two arguments, a no-input job with empty tasks runs. With three or four
 * arguments, a table word count runs instead.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.NullWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableInputFormat;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;
import com.aliyun.odps.mapreduce.TaskAttemptContext;

import java.io.IOException;

/**
 * setNumMapTasks 和 setNumReduceTasks 可以生效。
 */
public class TestRunningMRNum {

  /**
   * A missing "map.num" or "reduce.num" key reads as -1, so running these tasks without main's
   * settings fails the check.
   */
  private static void verifyMRNum(TaskAttemptContext context) throws IOException {
    int mapNum = context.getNumMapTasks();
    int reduceNum = context.getNumReduceTasks();
    Configuration conf = context.getConfiguration();
    int expectMapNum = conf.getInt("map.num", -1);
    if (mapNum != expectMapNum) {
      throw new IOException("map num error, expected: " + expectMapNum
                            + ", but: " + mapNum);
    }
    int expectReduceNum = conf.getInt("reduce.num", -1);
    if (reduceNum != expectReduceNum) {
      throw new IOException("reduce num error, expected: " + expectReduceNum
                            + ", but: " + reduceNum);
    }
  }

  /**
   * Overriding run skips all record handling, so each task only performs the count check.
   */
  public static class EmptyMapper
      extends Mapper<LongWritable, NullWritable> {

    @Override
    public void run(MapContext<LongWritable, NullWritable> context)
        throws IOException {
      verifyMRNum(context);
    }
  }

  public static class EmptyReducer
      extends Reducer<LongWritable, NullWritable> {

    @Override
    public void run(ReduceContext<LongWritable, NullWritable> context)
        throws IOException {
      verifyMRNum(context);
    }
  }

  /**
   * The count is checked once in setup. map then emits each column's string form with count 1.
   */
  public static class TokenizerMapper extends Mapper<Text, LongWritable> {

    private final static LongWritable one = new LongWritable(1);
    private Text word = new Text();

    @Override
    protected void setup(MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      verifyMRNum(context);
    }

    public void map(LongWritable key, Record value,
                    MapContext<Text, LongWritable> context
    ) throws IOException, InterruptedException {
      for (int i = 0; i < value.size(); ++i) {
        word.set(value.get(i).toString());
        context.write(word, one);
      }
    }
  }

  public static class SumReducer extends Reducer<Text, LongWritable> {

    private LongWritable sum = new LongWritable();
    private Record result = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      result = context.createOutputRecord();
      verifyMRNum(context);
    }

    @Override
    public void reduce(Text key, Iterable<LongWritable> values,
                       ReduceContext<Text, LongWritable> context
    ) throws IOException, InterruptedException {
      int sumValue = 0;
      // Counts are summed into an int, and the result record is reused for every key.
      for (LongWritable value : values) {
        sumValue += value.get();
      }
      sum.set(sumValue);
      result.set(0, key);
      result.set(1, sum);
      context.write(result);
    }
  }

  public static void main(String[] args) throws IOException {
    // With up to two arguments, args[0] is the map count. The reduce count defaults to mapNum / 4
    // in integer division, so 10 maps give 2 reducers and 3 maps give 0, unless args[1] overrides
    // it.
    if (args.length <= 2) {
      JobConf job = new JobConf();
      job.setAllowNoInput(true);
      int mapNum = Integer.parseInt(args[0]);
      job.setNumMapTasks(mapNum);
      job.setInt("map.num", mapNum);
      int reduceNum = mapNum / 4;
      if (args.length == 2) {
        reduceNum = Integer.parseInt(args[1]);
      }
      job.setNumReduceTasks(reduceNum);
      job.setInt("reduce.num", reduceNum);
      job.setMapperClass(EmptyMapper.class);
      job.setReducerClass(EmptyReducer.class);
      job.setMapOutputKeyClass(LongWritable.class);
      job.setMapOutputValueClass(NullWritable.class);
      JobClient.runJob(job);
    } else if (args.length <= 4) {
      JobConf job = new JobConf();
      job.setMapperClass(TokenizerMapper.class);
      job.setReducerClass(SumReducer.class);
      job.setMapOutputKeyClass(Text.class);
      job.setMapOutputValueClass(LongWritable.class);

      TableInputFormat.addInput(new TableInfo(args[0]), job);
      TableInputFormat.addInput(new TableInfo(args[1]), job);
      TableOutputFormat.addOutput(new TableInfo(args[2]), job);
      int reduceNum = 1;
      if (args.length == 4) {
        reduceNum = Integer.parseInt(args[3]);
      }
      job.setNumReduceTasks(reduceNum);
      job.setInt("map.num", 2);
      job.setInt("reduce.num", reduceNum);

      JobClient.runJob(job);
    }
  }

}
