/*
 * Sets up a map-only job with two map tasks and no table input, whose output is the default volume
 * partition. Each mapper writes 4096 random bytes to a file of its own, reads the file back and
 * throws if the content or the length differs. The case passes or fails by whatever submitJob
 * records, unless setup throws first.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.volume.FileSystem;
import com.aliyun.odps.volume.Path;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

/**
 * test create a file and read it back: each mapper writes random bytes to its own file of the
 * output volume, then the bytes read back must be the same
 */
public class VolumeCase18 implements TestCase {
  public static class MyMap extends Mapper {
    public void run(MapContext context) throws IOException {
      FileSystem fs = context.getOutputVolumeFileSystem();
      // The task id in the name keeps the two map tasks from writing the same file.
      Path file = new Path("case18_" + context.getTaskAttemptID().getTaskId());
      byte[] written = new byte[4096];
      new Random().nextBytes(written);
      DataOutputStream out = fs.create(file, true);
      out.write(written);
      out.close();
      byte[] read = new byte[written.length];
      DataInputStream in = fs.open(file);
      in.readFully(read);
      // readFully reads exactly the 4096 bytes written, so one more readable byte means the file
      // is longer than what was written, and the case fails too.
      boolean more = in.read() >= 0;
      in.close();
      if (more || !Arrays.equals(written, read)) {
        throw new RuntimeException("Read back differs");
      }
    }
  }

  @Override
  public Result run() {
    Result result = new Result();
    try {
      JobConf conf = new JobConf();
      conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
      // Two tasks run this round trip in parallel on separate files.
      conf.setNumMapTasks(2);
      conf.setNumReduceTasks(0);
      conf.setMapperClass(MyMap.class);
      VolumeOutputFormat.addOutput(new VolumeInfo(defaultVolume, defaultPartition), conf);
      result.submitJob(conf);
    } catch (Exception e) {
      result.setPass(false);
      result.setMessage(e.getClass().getName() + ":" + e.getMessage());
    }
    return result;
  }
}
