/*
 * Runs 100 map tasks with no input against the default volume partition. Each task creates its own
 * file, writes 2048 random bytes, then appends another 2048. The task throws if the file is not
 * 4096 bytes long.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.volume.FileSystem;
import com.aliyun.odps.volume.Path;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * test create file and append it
 */
public class VolumeCase19 implements TestCase {
  public static class MyMap extends Mapper {
    public void run(MapContext context) throws IOException {
      FileSystem outputVolumeFileSystem = context.getOutputVolumeFileSystem();
      // Adding the task id to the name keeps each of the 100 parallel tasks on a separate file.
      Path file1 = new Path("case19_" + context.getTaskAttemptID().getTaskId());
      DataOutputStream out = outputVolumeFileSystem.create(file1);
      Random r = new Random();
      byte[] buffer = new byte[2048];
      r.nextBytes(buffer);
      out.write(buffer);
      out.close();
      // Reopening with append must keep the first 2048 bytes, so the expected length is 2048 * 2 =
      // 4096.
      out = outputVolumeFileSystem.append(file1);
      r.nextBytes(buffer);
      out.write(buffer);
      out.close();
      if (outputVolumeFileSystem.getFileStatus(file1).getLen() != 2048 * 2) {
        throw new RuntimeException("Write Failed");
      }
    }
  }

  @Override
  public Result run() {
    Result result = new Result();
    try {
      JobConf conf = new JobConf();
      conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
      conf.setNumMapTasks(100);
      conf.setNumReduceTasks(0);
      conf.setMapperClass(MyMap.class);
      VolumeOutputFormat.addOutput(new VolumeInfo(defaultVolume,
          defaultPartition), conf);
      result.submitJob(conf);
    } catch (Exception e) {
      result.setPass(false);
      // Only an exception of exactly RuntimeException keeps its bare message; subclasses and
      // checked exceptions get their class name prefixed.
      if (RuntimeException.class.equals(e.getClass())) {
        result.setMessage(e.getMessage());
      } else {
        result.setMessage(e.getClass().getName() + ":" + e.getMessage());
      }
    }
    return result;
  }
}
