/*
 * Runs up to two map-only jobs, neither reading input. If the first argument is "gen", a first job
 * of two map tasks fills table mr_100_cols with random data. In every case a second job of ten map
 * tasks then runs, and each of its tasks reads cache table mr_res_100_cols and gathers every field
 * of every record into a list held in memory.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TestBug255704 {

  public static class DataGenMapper extends Mapper<Text, LongWritable> {
    public void run(MapContext<Text, LongWritable> context)
          throws IOException, InterruptedException {
      // main does not set gen.num, so unless it is supplied elsewhere each generating task writes
      // one record.
      int num = context.getConfiguration().getInt("gen.num", 1);
      Record record = context.createOutputRecord();
      // Seeding with the hash of the attempt ID gives the two tasks different bytes, while a given
      // attempt ID always yields the same bytes.
      Random r = new Random(context.getTaskAttemptID().toString().hashCode());
      // 1024 * 1024 * 3 / 2 = 1572864 bytes per column, so a record of n columns carries n ×
      // 1572864 random bytes.
      byte[] bytes = new byte[1024 * 1024 * 3 / 2];
      for (int i = 0; i < num; i++) {
        for (int j = 0; j < record.size(); j++) {
          r.nextBytes(bytes);
          record.set(j, new Text(bytes));
        }
        context.write(record);
      }
    }
  }

  public static class TriggerMapper extends Mapper<Text, LongWritable> {
    public void run(MapContext<Text, LongWritable> context)
          throws IOException, InterruptedException {
      List<Text> list = new ArrayList<Text>();
      for (Record record :
              context.readCacheTable("mr_res_100_cols")) {
        for (int i = 0; i < record.size(); i++) {
          list.add((Text)record.get(i));
        }
      }
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length > 0 && args[0].equals("gen")) {
      JobConf job = new JobConf();
      job.setMapperClass(DataGenMapper.class);
      job.setAllowNoInput(true);
      job.setNumMapTasks(2);
      job.setNumReduceTasks(0);
      TableOutputFormat.addOutput(
              new TableInfo("mr_100_cols"), job);
      JobClient.runJob(job);
    }

    JobConf job = new JobConf();
    job.setMapperClass(TriggerMapper.class);
    job.setAllowNoInput(true);
    job.setNumMapTasks(10);
    job.setNumReduceTasks(0);

    JobClient.runJob(job);
  }

}
