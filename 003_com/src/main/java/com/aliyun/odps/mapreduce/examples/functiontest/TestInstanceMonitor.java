/*
 * Runs a word count whose map, combine or reduce stage can be made to sleep, to exercise how the
 * framework's task timeout treats idle tasks and tasks that report progress. main picks one option
 * from the third argument and writes a task timeout, a <stage>.sleep key and, for some options, a
 * <stage>.claimAlive key into the job configuration. The matching stage reads those keys and
 * sleeps. The mapper sleeps in setup, the combiner in cleanup and the reducer in setup before it
 * creates its output record. A stage whose sleep key is unset runs without delay.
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

public class TestInstanceMonitor {

  public static class TokenizerMapper extends Mapper<Text, LongWritable> {
    private final static LongWritable one = new LongWritable(1L);
    private Text word = new Text();

    @Override
    protected void setup(MapContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      // The sleep value is in seconds and is multiplied into milliseconds, so 5 gives 5000 ms.
      // claimAlive is tested only for presence, so any value set for it selects the progress loop.
      String sleepFlg = context.getConfiguration().get("map.sleep");
      String shortTime = context.getConfiguration().get("map.claimAlive");
      if (sleepFlg != null) {
        int sleepMillis = Integer.parseInt(sleepFlg) * 1000;
        if (shortTime == null) {
          Thread.sleep(sleepMillis);
        } else {
          // With claimAlive the stage sleeps three times and calls progress before each sleep, so
          // sleep 5 totals 15 s, with progress reported at 0, 5 and 10 s. Without it the stage
          // sleeps once and makes no progress call.
          for (int i = 0; i < 3; i++) {
            context.progress();
            Thread.sleep(sleepMillis);
          }
        }
      }
    }

    @Override
    public void map(LongWritable key, Record record, MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {

      // Each column value is emitted with count 1, and word and one are reused for every write.
      for (int i = 0; i < record.size(); i++) {
        word.set(record.get(i).toString());
        context.write(word, one);
      }
    }
  }

  public static class SumCombiner extends Combiner<Text, LongWritable> {
    private LongWritable result = new LongWritable();

    @Override
    protected void cleanup(CombineContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      // Sleeps after the task's combine calls have run, using the combine.* keys under the same
      // rules as the mapper's setup.
      String sleepFlg = context.getConfiguration().get("combine.sleep");
      String shortTime = context.getConfiguration().get("combine.claimAlive");
      if (sleepFlg != null) {
        int sleepMillis = Integer.parseInt(sleepFlg) * 1000;
        if (shortTime == null) {
          Thread.sleep(sleepMillis);
        } else {
          for (int i = 0; i < 3; i++) {
            context.progress();
            Thread.sleep(sleepMillis);
          }
        }
      }
    }

    @Override
    protected void combine(Text key, Iterable<LongWritable> values,
        CombineContext<Text, LongWritable> context) throws IOException, InterruptedException {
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
    private Record result = null;

    @Override
    protected void setup(ReduceContext<Text, LongWritable> context) throws IOException,
        InterruptedException {
      // Sleeps with the reduce.* keys before the output record is created, so the whole delay
      // comes before the first reduce call.
      String sleepFlg = context.getConfiguration().get("reduce.sleep");
      String shortTime = context.getConfiguration().get("reduce.claimAlive");
      if (sleepFlg != null) {
        int sleepMillis = Integer.parseInt(sleepFlg) * 1000;
        if (shortTime == null) {
          Thread.sleep(sleepMillis);
        } else {
          for (int i = 0; i < 3; i++) {
            context.progress();
            Thread.sleep(sleepMillis);
          }
        }
      }
      result = context.createOutputRecord();
    }

    @Override
    public void reduce(Text key, Iterable<LongWritable> values, ReduceContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      this.sum.set(sum);
      // result is reused across calls: column 0 gets the value and column 1 its count.
      result.set(0, key);
      result.set(1, this.sum);
      context.write(result);
    }
  }

  public static void main(String[] args) throws Exception {
    // Exactly five arguments are required; the two table arguments become the single input and the
    // single output.
    if (args.length != 5) {
      System.err.println("Usage: TestInstanceMonitor "
          + "<in_table> <out_table> <run_option> <sleep> <timeOut>");
      System.exit(2);
    }

    JobConf job = new JobConf();
    job.setMapperClass(TokenizerMapper.class);
    job.setCombinerClass(SumCombiner.class);
    job.setReducerClass(SumReducer.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(LongWritable.class);
    TableInputFormat.addInput(new TableInfo(args[0]), job);
    TableOutputFormat.addOutput(new TableInfo(args[1]), job);

    /* args[2], description
       [positive_normal, just finish all task
        positive_map_sleep, map task sleeps
        positive_map_sleep_claimAlive, map task sleeps with map.claimAlive = true
        positive_combine_sleep, combine task sleeps
        positive_combine_sleep_claimAlive, combine task sleeps with combine.claimAlive = true
        positive_reduce_sleep, reduce task sleeps
        positive_reduce_sleep_claimAlive, reduce task sleeps with reduce.claimAlive = true
        negative_map_sleep, map task sleeps
        negative_map_sleep_claimAlive, map task sleeps with map.claimAlive = true
        negative_combine_sleep, combine task sleeps
        negative_combine_sleep_claimAlive, combine task sleeps with combine.claimAlive = true
        negative_reduce_sleep, reduce task sleeps
        negative_reduce_sleep_claimAlive, reduce task sleeps with reduce.claimAlive = true
        ]
     */

    int timeOut = Integer.parseInt(args[4]);
    // args[4] is read as the task timeout and args[3] as the sleep length in seconds. Both are
    // parsed before the option is checked, so they must be integers for every option.
    int sleep = Integer.parseInt(args[3]);


    // Each option is compared on its own. positive_normal, or any option that matches nothing,
    // leaves the configuration without sleep or timeout keys, so no stage sleeps.
    if (args[2].equals("positive_normal")) {
    }
    if (args[2].equals("positive_map_sleep")) {
      // The timeout is applied only for the sleep options, and timeOut is passed through
      // unchanged.
      job.setTaskTimeout(timeOut);
      job.setInt("map.sleep", sleep);
    }
    if (args[2].equals("positive_map_sleep_claimAlive")) {
      job.setTaskTimeout(timeOut);
      job.setInt("map.sleep", sleep);
      job.setBoolean("map.claimAlive", true);
    }
    if (args[2].equals("positive_combine_sleep")) {
      job.setTaskTimeout(timeOut);
      job.setInt("combine.sleep", sleep);
    }
    if (args[2].equals("positive_combine_sleep_claimAlive")) {
      job.setTaskTimeout(timeOut);
      job.setInt("combine.sleep", sleep);
      job.setBoolean("combine.claimAlive", true);
    }
    if (args[2].equals("positive_reduce_sleep")) {
      job.setTaskTimeout(timeOut);
      job.setInt("reduce.sleep", sleep);
    }
    if (args[2].equals("positive_reduce_sleep_claimAlive")) {
      job.setTaskTimeout(timeOut);
      job.setInt("reduce.sleep", sleep);
      job.setBoolean("reduce.claimAlive", true);
    }
    // Each negative option sets exactly the same keys as its positive partner, so whether a
    // sleeping task outlives the timeout depends only on the sleep and timeOut values passed in.
    if (args[2].equals("negative_map_sleep")) {
      job.setTaskTimeout(timeOut);
      job.setInt("map.sleep", sleep);
    }
    if (args[2].equals("negative_map_sleep_claimAlive")) {
      job.setTaskTimeout(timeOut);
      job.setInt("map.sleep", sleep);
      job.setBoolean("map.claimAlive", true);
    }
    if (args[2].equals("negative_combine_sleep")) {
      job.setTaskTimeout(timeOut);
      job.setInt("combine.sleep", sleep);
    }
    if (args[2].equals("negative_combine_sleep_claimAlive")) {
      job.setTaskTimeout(timeOut);
      job.setInt("combine.sleep", sleep);
      job.setBoolean("combine.claimAlive", true);
    }
    if (args[2].equals("negative_reduce_sleep")) {
      job.setTaskTimeout(timeOut);
      job.setInt("reduce.sleep", sleep);
    }
    if (args[2].equals("negative_reduce_sleep_claimAlive")) {
      job.setTaskTimeout(timeOut);
      job.setInt("reduce.sleep", sleep);
      job.setBoolean("reduce.claimAlive", true);
    }

    JobClient.runJob(job);
  }
}
