/*
 * Checks that Java options given on the command line reach the task JVMs. A task told to test
 * reads the max size of the memory pool whose name contains "Perm Gen" and fails if it differs
 * from 256 * 1024 * 1024. main turns "-m" and "-r" arguments into per-side Java options plus
 * boolean flags, and each task tests only when its flag is set.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import com.aliyun.odps.io.LongWritable;
import com.aliyun.odps.io.Text;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.mapreduce.ReduceContext;
import com.aliyun.odps.mapreduce.Reducer;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestJavaOpts {

  private static final Log LOG = LogFactory.getLog(TestJavaOpts.class);

  /**
   * Throws RuntimeException when the measured maximum differs from expect, which fails the calling
   * task; name only labels the log line and the message.
   */
  public static void run(String name, long expect) {
    // This value is kept when no pool name contains "Perm Gen"; if several pools match, the last
    // one seen wins.
    long max = 88080384;
    for (MemoryPoolMXBean mp : ManagementFactory.getMemoryPoolMXBeans()) {
      if (mp.getName().contains("Perm Gen")) {
        max = mp.getUsage().getMax();
      }
    }
    LOG.info("test " + name + ", max: " + max + ", expect: " + expect);
    if (expect != max) {
      throw new RuntimeException(name + " exception");
    }
  }

  public static class MapClass extends Mapper<Text, LongWritable> {

    @Override
    public void run(MapContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      boolean ok = context.getConfiguration().getBoolean("test.map", false);
      if (ok) {
        // The counter is bumped before the check, so it shows the branch was reached even when the
        // check then throws.
        context.getCounter("xxx", "test.map.counter").increment(1);
        // 256 * 1024 * 1024 = 268,435,456, which is compared exactly against the pool's reported
        // max.
        TestJavaOpts.run("map", 256 * 1024 * 1024);
      }
    }
  }

  public static class ReduceClass extends Reducer<Text, LongWritable> {

    public void run(ReduceContext<Text, LongWritable> context)
        throws IOException, InterruptedException {
      boolean ok = context.getConfiguration().getBoolean("test.reduce", false);
      if (ok) {
        context.getCounter("xxx", "test.reduce.counter").increment(1);
        TestJavaOpts.run("reduce", 256 * 1024 * 1024);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    String mapOpts = null;
    String reduceOpts = null;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-m")) {
        // ++i consumes the next argument as the option string, so "-m X" sets mapOpts to X;
        // unrecognised arguments are skipped.
        mapOpts = args[++i];
      } else if (args[i].equals("-r")) {
        reduceOpts = args[++i];
      }
    }
    JobConf job = new JobConf();
    job.setMapperClass(MapClass.class);
    job.setReducerClass(ReduceClass.class);
    job.setAllowNoInput(true);
    job.setNumMapTasks(1);
    job.setNumReduceTasks(1);
    // The flag and the options are set together, so a side is tested only when options were given
    // for it.
    if (mapOpts != null) {
      job.setBoolean("test.map", true);
      job.setMapJavaOpts(mapOpts);
    }
    if (reduceOpts != null) {
      job.setBoolean("test.reduce", true);
      job.setReduceJavaOpts(reduceOpts);
    }
    JobClient.runJob(job);
  }
}
