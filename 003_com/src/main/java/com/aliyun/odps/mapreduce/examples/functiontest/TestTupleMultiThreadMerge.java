/*
 * Generates a word count over two-field tuple keys without reading any input table, so every map
 * task emits the same keys and the reducers merge them. TupleMapper emits keys ("xxxx"+i, 1) with
 * value 1, and TupleReducer sums the values for each distinct key into one output row.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.TableOutputFormat;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Tuple;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestTupleMultiThreadMerge {
  public static final Log LOG = LogFactory.getLog(TestTupleMultiThreadMerge.class);

  public static class TupleMapper extends Mapper<Tuple, LongWritable> {
    @Override
    public void run(MapContext<Tuple, LongWritable> context) throws IOException, InterruptedException {
      // One tuple is reused for every record, and both fields are overwritten before each write;
      // field 1 always holds the same LongWritable as the value.
      Tuple key = new Tuple(2);
      LongWritable val = new LongWritable(1);
      // The record count comes from records.per.map and is 40000 when unset, so each map emits
      // keys xxxx0 up to xxxx(n-1), the same in every map task.
      long recordNum = context.getConfiguration().getLong("records.per.map", 40000L);
      for (int i = 0; i < recordNum; i++) {
        key.set(0, new Text("xxxx" + i));
        key.set(1, val);
        context.write(key, val);
      }
    }
  }

  public static class TupleReducer extends Reducer<Tuple, LongWritable> {
    private LongWritable result = new LongWritable();
    private Record record = null;

    @Override
    protected void setup(ReduceContext<Tuple, LongWritable> context) throws IOException,
        InterruptedException {
      // The output record is created once per task and refilled for each key.
      record = context.createOutputRecord();
    }

    @Override
    public void reduce(Tuple key, Iterable<LongWritable> values, ReduceContext<Tuple, LongWritable> context
    ) throws IOException, InterruptedException {
      // With the 400 maps set in main all emitting value 1, key ("xxxx7", 1) collects 400 values,
      // so the row written is ("xxxx7", 1, 400).
      int sum = 0;
      for (LongWritable val : values) {
        sum += val.get();
      }
      result.set(sum);
      record.set(0, key.get(0));
      record.set(1, key.get(1));
      record.set(2, result);
      context.write(record);
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("Usage: TestTupleMultiThreadMerge <out_table>");
      System.exit(2);
    }
    JobConf job = new JobConf();

    job.setMapperClass(TupleMapper.class);
    job.setReducerClass(TupleReducer.class);
    job.setMapOutputKeyClass(Tuple.class);
    job.setMapOutputValueClass(LongWritable.class);
    job.setAllowNoInput(true);

    job.setNumMapTasks(400);
    job.setNumReduceTasks(2);

    TableOutputFormat.addOutput(new TableInfo(args[0]), job);
    JobClient.runJob(job);
  }
}
