/*
 * Runs a fixed sequence of output calls against one task context. Eight blocks make bad calls,
 * each handed with a description to TestUtils.runExceptionCode: null or unknown labels, null
 * records, and labels that do not match how a record was created. Two plain writes follow, then a
 * last block that writes a two-column record to the default output. main registers a default
 * output table and one labelled "label". The mapper runs the sequence when there are no reducers;
 * otherwise each reducer runs it.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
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

public class TestCheckRecordLabel {

  /**
   * The context must have a default output and a "label" output. The two plain writes are not
   * wrapped in a block, so any exception they throw propagates and fails the task.
   */
  static private void checkRecordLabel(final TaskAttemptContext context) throws IOException {
    TestUtils.runExceptionCode(new ExceptionCodeBlock("create null label record") {
      public void run() throws IOException {
        context.createOutputRecord(null);
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock("create non existed label record") {
      public void run() throws IOException {
        context.createOutputRecord("label100");
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock("write null record without label") {
      public void run() throws IOException {
        context.write(null);
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock("write null record with label") {
      public void run() throws IOException {
        context.write(null, "label");
      }
    });
    // This and the block two further down test label mismatch in both directions. Here a
    // default-output record is written under "label"; there a "label" record is written with no
    // label.
    TestUtils.runExceptionCode(new ExceptionCodeBlock("label is inconsistent") {
      public void run() throws IOException {
        Record record = context.createOutputRecord();
        record.set(0, new Text("Hello"));
        context.write(record, "label");
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock("label is null") {
      public void run() throws IOException {
        Record record = context.createOutputRecord();
        record.set(0, new Text("Hello"));
        context.write(record, null);
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock("label is inconsistent") {
      public void run() throws IOException {
        Record record = context.createOutputRecord("label");
        record.set(0, new Text("Hello"));
        record.set(1, new Text("Hello"));
        context.write(record);
      }
    });
    TestUtils.runExceptionCode(new ExceptionCodeBlock("label is null") {
      public void run() throws IOException {
        Record record = context.createOutputRecord("label");
        record.set(0, new Text("Hello"));
        record.set(1, new Text("Hello"));
        context.write(record, null);
      }
    });

    // These writes show the default output takes a record with only column 0 set, and the "label"
    // output one with columns 0 and 1 set.
    Record record = context.createOutputRecord("label");
    record.set(0, new Text("Hello"));
    record.set(1, new Text("World"));
    context.write(record, "label");

    record = context.createOutputRecord();
    record.set(0, new Text("Hello"));
    context.write(record);

    // The record has the same two-column shape as the "label" record but is created for the
    // default output.
    TestUtils.runExceptionCode(new ExceptionCodeBlock("schema is inconsistent") {
      public void run() throws IOException {
        Record record = context.createOutputRecord();
        record.set(0, new Text("Hello"));
        record.set(1, new Text("Hello"));
        context.write(record);
      }
    });
  }

  public static class MyMapper extends Mapper<Text, Text> {
    public void run(MapContext<Text, Text> context) throws IOException, InterruptedException {
      // The single Text pair exists only so the reduce side runs. The reducer never reads it.
      if (context.getConfiguration().getNumReduceTasks() == 0) {
        checkRecordLabel(context);
      } else {
        context.write(new Text("Hello"), new Text("World"));
      }
    }
  }

  public static class MyReducer extends Reducer<Text, Text> {
    public void run(ReduceContext<Text, Text> context) throws IOException {
      checkRecordLabel(context);
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 3) {
      System.out.println("TestCheckRecordLabel <reduceNum> <out_table1>" +
              " <out_table2>");
      return;
    }
    JobConf job = new JobConf();
    job.setMapperClass(MyMapper.class);
    job.setAllowNoInput(true);
    job.setNumMapTasks(1);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);

    job.setReducerClass(MyReducer.class);
    // args[0] becomes the reducer count; 0 makes the job map-only, so the mapper does the checks.
    job.setNumReduceTasks(Integer.parseInt(args[0]));
    TableOutputFormat.addOutput(
      new TableInfo(args[1]), job);
    TableOutputFormat.addOutput(
      new TableInfo(args[2]), "label", job);
    JobClient.runJob(job);
  }

}
