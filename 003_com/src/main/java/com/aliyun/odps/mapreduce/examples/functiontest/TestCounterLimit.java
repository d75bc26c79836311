/*
 * Stresses counter and output limits in one job. Each map task and each reduce task creates a
 * configurable number of user counters and writes one record to each of a configurable number of
 * labelled outputs. main parses three flag groups into configuration keys that both task types
 * read through shared helpers. It then registers one table partition per label, up to the larger
 * of the map and reduce partition counts.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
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
import java.util.Random;

public class TestCounterLimit {
  /**
   * Example: num = 3 and name c bump counters c0, c1 and c2 in the user group, each by a random
   * long taken modulo 100000. If num is 0 or unset, no counters are added.
   */
  private static void processCounters(
    boolean isMap, TaskAttemptContext context) {
    Configuration conf = context.getConfiguration();
    String txt = isMap ? "map" : "reduce";
    String name = conf.get(txt + ".counter.name");
    int num = conf.getInt(txt + ".counter.num", 0);
    Random r = new Random();
    for (int i = 0; i < num; i++) {
      context.getCounter("com.aliyun.odps.mapreduce.user.counter",
                         name + i).increment(Math.abs(r.nextLong()) % 100000);
    }
  }

  /**
   * Writes one record to each output label0 … label(num-1), with "taskId:i" in column 0. main
   * registers enough labels as long as num is no larger than the greater partition count.
   */
  private static void processRecords(
    TaskAttemptContext context, int num) throws IOException {
    for (int i = 0; i < num; i++) {
      Record record = context.createOutputRecord("label" + i);
      record.set(0, new Text(context.getTaskAttemptID().getTaskId() + ":" + i));
      context.write(record, "label" + i);
    }
  }

  public static class LimitMapper extends Mapper<LongWritable, LongWritable> {
    public void run(MapContext<LongWritable, LongWritable> context)
      throws IOException, InterruptedException {
      processCounters(true, context);
      JobConf conf = context.getConfiguration();
      int reduceNum = conf.getNumReduceTasks();
      // Emits one pair per reduce task, keyed 0 … reduceNum-1 with this task's ID as value, so the
      // reduce side receives data.
      for (int i = 0; i < reduceNum; i++) {
        context.write(new LongWritable(i), new LongWritable(
                context.getTaskAttemptID().getTaskId()));
      }
      processRecords(context, conf.getInt("map.partition.num", 0));
    }
  }

  public static class LimitReducer
          extends Reducer<LongWritable, LongWritable> {
    public void run(
            ReduceContext<LongWritable, LongWritable> context)
            throws IOException {
      processCounters(false, context);
      processRecords(context, context.getConfiguration().
              getInt("reduce.partition.num", 0));
    }
  }

  public static void main(String[] args) throws IOException {
    // Thirteen arguments means all three flags with their 4, 4 and 2 values. Each flag consumes
    // its values through args[++i].
    if (args.length != 13) {
      String err = "TestCounterLimit \n" +
              "-map <counter> <counterNum> <partitionNum> <mapNum>\n" +
              "-reduce <counter> <counterNum> <partitionNum> <reduceNum>\n" +
              "-output <table> <partition>";
      System.err.println(err);
      System.exit(1);
    }

    JobConf job = new JobConf();
    job.setMapperClass(LimitMapper.class);
    job.setMapOutputKeyClass(LongWritable.class);
    job.setMapOutputValueClass(LongWritable.class);
    job.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);

    int partitionNum = 0;
    String table = "";
    String partition = "";
    int num;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equalsIgnoreCase("-map")) {
        job.set("map.counter.name", args[++i]);
        job.set("map.counter.num", args[++i]);
        num = Integer.parseInt(args[++i]);
        job.setInt("map.partition.num", num);
        partitionNum = Math.max(num, partitionNum);
        job.setNumMapTasks(Integer.parseInt(args[++i]));
      } else if (args[i].equalsIgnoreCase("-reduce")) {
        job.set("reduce.counter.name", args[++i]);
        job.set("reduce.counter.num", args[++i]);
        num = Integer.parseInt(args[++i]);
        job.setInt("reduce.partition.num", num);
        partitionNum = Math.max(num, partitionNum);
        job.setNumReduceTasks(Integer.parseInt(args[++i]));
      } else if (args[i].equalsIgnoreCase("-output")) {
        table = args[++i];
        partition = args[++i];
      }
    }

    // Example: -map c 5 3 2 -reduce d 4 2 1 -output t p gives partitionNum 3 and outputs t with
    // partitions p=0, p=1 and p=2 under labels label0 to label2. Each map then writes three
    // records and the reducer writes two.
    for (int i = 0; i < partitionNum; i++) {
      TableOutputFormat.addOutput(
        new TableInfo(table, partition + "=" + i), "label" + i, job);
    }
    job.setReducerClass(LimitReducer.class);
    JobClient.runJob(job);
  }

}
