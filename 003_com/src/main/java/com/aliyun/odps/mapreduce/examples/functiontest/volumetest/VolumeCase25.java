/*
 * Exercises deleting a volume file while another job holds it open for reading. After a first job
 * writes 2 KB to case25, run() starts a reader job in a thread pool. It waits 20 seconds and then
 * starts a deleter job on the same partition. The reader keeps seeking to 0 and re-reading for
 * about 120 seconds. The deleter retries delete once a second until it succeeds or 100 tries pass.
 * The Result returned is the reader job's, taken from its Future.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.volume.FSDataInputStream;
import com.aliyun.odps.volume.FileSystem;
import com.aliyun.odps.volume.Path;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class VolumeCase25 implements TestCase {
  public static class MyMap1 extends Mapper {
    public void run(MapContext context) throws IOException {
      FileSystem fs = context.getOutputVolumeFileSystem();
      DataOutputStream out = fs.create(new Path("case25"));
      int size = 2 * 1024;
      Random rand = new Random(9527);
      byte[] b = new byte[size];
      rand.nextBytes(b);
      out.write(b);
      out.close();
    }
  }

  public static class MyMap2 extends Mapper {
    public void run(MapContext context) throws IOException {
      FileSystem fs = context.getInputVolumeFileSystem();
      FSDataInputStream in = fs.open(new Path("case25"));
      int size = 2 * 1024;
      byte[] b = new byte[size];
      // 120 passes of a read plus a 1000 ms sleep keep the stream open for roughly two minutes.
      // That spans the deleter's start at about 20 s and up to 100 s of its retries.
      for (int i = 0; i < 60 * 2; ++i) {
        // Each pass rereads the same first 2048 bytes of the file.
        in.seek(0);
        in.read(b);
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      in.close();
    }
  }

  public static class MyMap3 extends Mapper {
    public void run(MapContext context) throws IOException {
      try {
        FileSystem fs = context.getOutputVolumeFileSystem();
        // Up to 100 attempts, one second apart. A true result from delete ends the loop early,
        // while 100 false results end the mapper without an error.
        for (int i = 0; i < 100; ++i) {
          if (fs.delete(new Path("case25"))) {
            break;
          }
          Thread.sleep(1000);
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public Result run() {
    Result result = new Result();
    try {
      JobConf conf = new JobConf();
      conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
      conf.setNumMapTasks(1);
      conf.setNumReduceTasks(0);
      conf.setMapperClass(MyMap1.class);
      VolumeOutputFormat.addOutput(
          new VolumeInfo("test_volume", "partition"), conf);
      result.submitJob(conf);

      JobConf conf2 = new JobConf();
      conf2.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
      conf2.setNumMapTasks(1);
      conf2.setNumReduceTasks(0);
      conf2.setMapperClass(MyMap2.class);
      VolumeInputFormat.addInput(
          new VolumeInfo("test_volume", "partition"), conf2);

      JobConf conf3 = new JobConf();
      conf3.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
      conf3.setNumMapTasks(1);
      conf3.setNumReduceTasks(0);
      conf3.setMapperClass(MyMap3.class);
      VolumeInputFormat.addInput(
          new VolumeInfo("test_volume", "partition"), conf3);
      VolumeOutputFormat.addOutput(
          new VolumeInfo("test_volume", "partition"), conf3);

      // Both JobThreads are handed the same Result instance.
      JobThread runJob2 = new JobThread(result, conf2);
      JobThread runJob3 = new JobThread(result, conf3);
      ExecutorService executor = Executors.newCachedThreadPool();
      Future<Result> task = executor.submit(runJob2);
      // The 20-second gap between the two submissions lets the reader job start first; the
      // deleter's Future is not kept.
      Thread.sleep(20 * 1000);
      executor.submit(runJob3);
      // Blocks until the reader job finishes and replaces result with what its JobThread returned;
      // the deleter job is not awaited. An ExecutionException from get falls into the catch below
      // and is reported with its class name.
      result = task.get();
      executor.shutdown();
    } catch (Exception e) {
      result.setPass(false);
      if (RuntimeException.class.equals(e.getClass())) {
        result.setMessage(e.getMessage());
      } else {
        result.setMessage(e.getClass().getName() + ":" + e.getMessage());
      }
    }
    return result;
  }
}
