/*
 * Each map task emits one SortedMapWritable and the reducer checks its contents after
 * serialization. The task takes no input, keys the record by its task id and fills the map with
 * entries 0..taskId, each LongWritable key paired with a Text of the same number. The reducer
 * requires exactly one value per key, with taskId + 1 entries and keys counting up from 0. For
 * example, task 2 sends {0:"0", 1:"1", 2:"2"}.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.SortedMapWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class TestSortedMapWritable {

  public static class NoInputMapper extends Mapper<LongWritable, SortedMapWritable> {
    private LongWritable key;
    private SortedMapWritable value;
    public NoInputMapper() {
      key = new LongWritable();
      value = new SortedMapWritable();
    }

    @Override
    public void run(MapContext<LongWritable, SortedMapWritable> context)
        throws IOException, InterruptedException {
      int taskId = context.getTaskAttemptID().getTaskId();

      key.set(taskId);

      // The same SortedMapWritable is reused, so it is cleared before filling; this task writes
      // only once.
      value.clear();
      for (int i = 0; i <= taskId; i++) {
        LongWritable lw = new LongWritable(i);
        Text text = new Text(String.valueOf(i));
        value.put(lw, text);
      }

      context.write(key, value);
    }
  }

  public static class SortedMapWritableReducer extends Reducer<LongWritable, SortedMapWritable> {

    @Override
    public void reduce(LongWritable key, Iterable<SortedMapWritable> values,
        ReduceContext<LongWritable, SortedMapWritable> context)
        throws IOException, InterruptedException {
      long taskId = key.get();
      int num = 0;
      // Entries must arrive in ascending key order: the first key must be 0, the next 1, and so
      // on. Each Text must parse back to its key.
      for (SortedMapWritable value : values) {
        assertTrue(value.size() == taskId + 1,
            "SortedMapWritable size expect " + (taskId + 1) + ", but " + value.size());
        long count = 0;
        for (Map.Entry entry : (Set<Map.Entry>) (Set) value.entrySet()) {
          LongWritable mapKey = (LongWritable) entry.getKey();
          Text mapValue = (Text) entry.getValue();

          assertTrue(mapKey.get() == count, "map key expect " + count + ", but " + mapKey.get());
          assertTrue(mapKey.get() == Integer.parseInt(mapValue.toString()), "key not qual to value");

          count++;
        }
        num++;
      }
      // More than one map per key would mean two tasks shared a task id.
      assertTrue(num == 1, "value count is not 1");
    }
  }

  public static void assertTrue(boolean value, String msg) throws IOException {
    if (!value) {
      throw new IOException(msg);
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("Usage: TestSortedMapWritable <map_num> [<reduce_num>]");
      System.exit(1);
    }
    JobConf job = new JobConf();
    job.setMapperClass(NoInputMapper.class);
    job.setReducerClass(SortedMapWritableReducer.class);
    job.setMapOutputKeyClass(LongWritable.class);
    job.setMapOutputValueClass(SortedMapWritable.class);
    job.setAllowNoInput(true);
    job.setNumMapTasks(Integer.parseInt(args[0]));
    // The reduce count is set only when a second argument is given.
    if(args.length >= 2)
    {
      job.setNumReduceTasks(Integer.parseInt(args[1]));
    }
    JobClient.runJob(job);
  }
}
