/*
 * Checks that MapWritable values keep their entries with both key types. Each map task, with no
 * input, writes two maps under its own task id t, with i running from 0 to t. The first maps
 * LongWritable i to Text "i" and the second maps Text "i" to LongWritable i. The reducer checks,
 * for every entry, the map size, the type pairing, the range, and that the key equals the value.
 * On the first mismatch it fails the task through assertTrue with an IOException. Arguments give
 * the map count and, optionally, the reduce count.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.MapWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class TestMapWritable {

  public static class NoInputMapper extends Mapper<LongWritable, MapWritable> {

    private LongWritable key = new LongWritable();
    /**
     * One instance serves both writes, and clear() keeps the first map's entries out of the
     * second.
     */
    private MapWritable value = new MapWritable();

    public void run(MapContext<LongWritable, MapWritable> context) throws IOException, InterruptedException {
      int taskId = context.getTaskAttemptID().getTaskId();

      key.set(taskId);

      value.clear();
      // The inclusive bound gives t+1 entries: task 2 yields {0:"0", 1:"1", 2:"2"}.
      for (int i = 0; i <= taskId; i ++) {
        LongWritable k = new LongWritable(i);
        Text v = new Text(String.valueOf(i));
        value.put(k, v);
      }

      context.write(key, value);

      value.clear();
      for (int i = 0; i <= taskId; i ++) {
        LongWritable k = new LongWritable(i);
        Text v = new Text(String.valueOf(i));
        value.put(v, k);
      }

      context.write(key, value);
    }
  }

  public static class MapWritableReducer extends Reducer<LongWritable, MapWritable> {

    @Override
    public void reduce(LongWritable key, Iterable<MapWritable> values, ReduceContext<LongWritable, MapWritable> context)
        throws IOException, InterruptedException {

      // The key is the writing task's id, so the group expects key+1 entries; key 2 expects 3.
      long num = key.get() + 1;
      int counter = 0;

      for (MapWritable value: values) {
        TestMapWritable.assertTrue(value.size() == num, "MapWritable size expect " + num + ", but " + value.size());
        // The raw casts let the entries be read as plain Writable pairs, whichever direction the
        // map holds.
        for (Map.Entry entry : (Set<Map.Entry>) (Set) value.entrySet()) {
          Writable k = (Writable) entry.getKey();
          Writable v = (Writable) entry.getValue();
          if (k instanceof LongWritable) {
            LongWritable k1 = (LongWritable)k;
            TestMapWritable.assertTrue(0 <= k1.get() && k1.get() <= key.get(), "map key " + k1.get() + " is not right");
            TestMapWritable.assertTrue(v instanceof Text, "value is not Text");
            Text v1 = (Text)v;
            TestMapWritable.assertTrue(k1.get() == Integer.parseInt(v1.toString()), "key not qual to value");
          } else {
            TestMapWritable.assertTrue(k instanceof Text, "map key is not Text");
            int kint = Integer.parseInt(k.toString());
            TestMapWritable.assertTrue(0 <= kint && kint <= key.get(), "map key " + kint + " is not right");
            TestMapWritable.assertTrue(v instanceof LongWritable, "value is not LongWritable");
            LongWritable v1 = (LongWritable)v;
            TestMapWritable.assertTrue(v1.get() == kint, "key not qual to value");
          }
        }

        counter ++;
      }

      // Each task writes exactly twice under its own id, so the group must hold two values.
      TestMapWritable.assertTrue(counter == 2, "value count is not 2");
    }
  }

  public static void assertTrue(boolean exp, String msg) throws IOException {
    if (!exp) {
      throw new IOException(msg);
    }
  }

  public static void main(String[] args) throws Exception {

    if (args.length < 1) {
      System.err.println("Usage: TestMapWritable <map_num> [<reduce_num>]");
      System.exit(1);
    }

    JobConf job = new JobConf();

    job.setMapperClass(NoInputMapper.class);
    job.setReducerClass(MapWritableReducer.class);
    job.setMapOutputKeyClass(LongWritable.class);
    job.setMapOutputValueClass(MapWritable.class);

    job.setAllowNoInput(true);
    // The first argument is required; a non-numeric value throws NumberFormatException here.
    job.setNumMapTasks(Integer.parseInt(args[0]));

    if (args.length >= 2) {
      job.setNumReduceTasks(Integer.parseInt(args[1]));
    }

    JobClient.runJob(job);
  }
}
