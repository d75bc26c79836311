/*
 * Builds a job from command-line switches, each of which may add one invalid setting, and then
 * submits it. The settings are a missing or duplicated input column, an extra partitioned input, a
 * duplicated output label, a task count, or a classpath list with an empty entry. The mapper and
 * reducer do nothing, so the run only tests how the job settings are handled.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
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

import java.io.IOException;

public class TestInvalidConfSetting {

  public static class DoNothingMapper extends Mapper<Text, LongWritable> {
    @Override
    public void map(LongWritable key, Record record, MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
    }
  }

  public static class DoNothingReducer extends Reducer<Text, LongWritable> {

    @Override
    public void reduce(Text key, Iterable<LongWritable> values,
        ReduceContext<Text, LongWritable> context) throws IOException, InterruptedException {
    }
  }

  public static void main(String[] args) throws Exception {
    // Arguments alternate switch name and value, so only the odd positions 1 to 15 are read,
    // followed by the input table at 16 and the output table at 17.
    if (args.length != 18) {
      System.err.println("Usage: TestInvalidConfSetting "
          + "SetMapClass Y|N ColNotExist Y|N ColDup Y|N "
          + "PartSpec tbl:partSpce|N MultiOutput Y|N "
          + "MapInstance num|N ReduceInstance num|N EmptyClassPath Y|N"
          + " input_tbl output_tbl");
      System.exit(2);
    }

    JobConf job = new JobConf();

    String choice = args[1];
    if ("Y".equals(choice)) {
      job.setMapperClass(DoNothingMapper.class);
    }

    // ColNotExist takes precedence: the ColDup value at args[5] is read only when args[3] is not
    // "Y".
    choice = args[3];
    if ("Y".equals(choice)) {
      String[] cols = {"notexistcol"};
      TableInputFormat.addInput(new TableInfo(args[16]), cols, job);
    } else
    {
      choice = args[5];
      if ("Y".equals(choice)) {
        String[] cols = {"key", "key"};
        TableInputFormat.addInput(new TableInfo(args[16]), cols, job);
      } else {
        TableInputFormat.addInput(new TableInfo(args[16]), job);
      }
    }
    choice = args[7];
    if (!"N".equals(choice)) {
      // The split happens at the first colon only, so "t:pt=1" adds table t with spec pt=1 and "t"
      // adds all of table t as a second input.
      String[] parts = choice.trim().split(":", 2);
      if (parts.length > 1) {
        TableInputFormat.addInput(new TableInfo(parts[0], parts[1]), job);
      } else {
        TableInputFormat.addInput(new TableInfo(parts[0]), job);
      }
    }

    choice = args[9];
    if (!"N".equals(choice)) {
      // The same table is registered twice under one label.
      TableOutputFormat.addOutput(new TableInfo(args[17]), "DupLabel", job);
      TableOutputFormat.addOutput(new TableInfo(args[17]), "DupLabel", job);
    }

    choice = args[11];
    if (!"N".equals(choice)) {
      job.setAllowNoInput(true);
      // A non-numeric value throws NumberFormatException here, before the job is submitted.
      job.setInt("odps.mapred.map.tasks", Integer.parseInt(choice));
      job.setNumMapTasks(Integer.parseInt(choice));
    } else {
      job.setNumMapTasks(1);
    }

    choice = args[13];
    if (!"N".equals(choice)) {
      // Both branches set the same reducer; only the reduce task count differs.
      job.setReducerClass(DoNothingReducer.class);
      job.setNumReduceTasks(Integer.parseInt(choice));
    } else {
      job.setReducerClass(DoNothingReducer.class); // do nothing
      job.setNumReduceTasks(1);
    }

    choice = args[15];
    if (!"N".equals(choice)) {
      job.set("odps.mapred.classpath.resources", "x,y,,z");
    }

    JobClient.runJob(job);
  }
}
