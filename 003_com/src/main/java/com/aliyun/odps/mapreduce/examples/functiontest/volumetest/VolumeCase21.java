/*
 * Runs two map-only jobs in order against the same default volume partition to check that files
 * written by one job persist for the next. The first job creates case21_1 and case21_2 with 2048
 * bytes each. The second overwrites the first file and appends to the second, then checks their
 * lengths.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.volume.FileStatus;
import com.aliyun.odps.volume.FileSystem;
import com.aliyun.odps.volume.Path;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * test create and append the same files across two jobs
 */
public class VolumeCase21 implements TestCase {
  public static class MyMap1 extends Mapper {
    public void run(MapContext context) throws IOException {
      FileSystem fs = context.getOutputVolumeFileSystem();
      DataOutputStream out1 = fs.create(new Path("case21_1"));
      DataOutputStream out2 = fs.create(new Path("case21_2"));
      Random r = new Random();
      byte[] buffer = new byte[2048];
      r.nextBytes(buffer);
      out1.write(buffer);
      out2.write(buffer);
      out1.close();
      out2.close();
    }
  }

  public static class MyMap2 extends Mapper {
    public void run(MapContext context) throws IOException {
      FileSystem fs = context.getOutputVolumeFileSystem();
      Path file1 = new Path("case21_1");
      Path file2 = new Path("case21_2");
      // create replaces the 2048 bytes from the first job, so after this write case21_1 holds 2048
      // bytes.
      DataOutputStream out1 = fs.create(file1);
      // append keeps the first job's 2048 bytes, so after one more buffer case21_2 holds 2048 +
      // 2048 = 4096.
      DataOutputStream out2 = fs.append(file2);
      Random r = new Random();
      byte[] buffer = new byte[2048];
      r.nextBytes(buffer);
      out1.write(buffer);
      out2.write(buffer);
      out1.close();
      out2.close();

      FileStatus status1 = fs.getFileStatus(file1);
      FileStatus status2 = fs.getFileStatus(file2);

      if (status1.getLen() != 2048) {
        throw new RuntimeException("File1 length is " + status1.getLen());
      }
      if (status2.getLen() != 4096) {
        throw new RuntimeException("File2 length is " + status2.getLen());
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
      VolumeOutputFormat.addOutput(new VolumeInfo(defaultVolume,
          defaultPartition), conf);
      // The first job's boolean is not checked. If it fails, pass and message are set but the
      // second job still runs, and a failing second job overwrites the message.
      result.submitJob(conf);

      // The second job needs the files the first one wrote, so the order matters; it starts from a
      // new JobConf set to use MyMap2.
      conf = new JobConf();
      conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
      conf.setNumMapTasks(1);
      conf.setNumReduceTasks(0);
      conf.setMapperClass(MyMap2.class);
      VolumeOutputFormat.addOutput(new VolumeInfo(defaultVolume,
          defaultPartition), conf);
      result.submitJob(conf);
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
