/*
 * Runs two one-map, no-reduce jobs against the same volume partition. The first writes two 2 KB
 * random files, case22_1 and case22_2, through the output volume file system. The second job opens
 * that partition as input only and checks that create and append are both rejected there. run()
 * submits the jobs in order because the second needs the files from the first. A failure in either
 * job, or an exception while configuring, marks the Result as failed.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.volume.FileSystem;
import com.aliyun.odps.volume.Path;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class VolumeCase22 implements TestCase {
  public static class MyMap1 extends Mapper {
    public void run(MapContext context) throws IOException {
      FileSystem fs = context.getOutputVolumeFileSystem();
      DataOutputStream out1 = fs.create(new Path("case22_1"));
      DataOutputStream out2 = fs.create(new Path("case22_2"));
      Random rand = new Random();
      // The same random 2 KB buffer goes into both files; MyMap2 never reads their content, it
      // only tries to create or append them.
      byte[] b = new byte[2 * 1024];
      rand.nextBytes(b);
      out1.write(b);
      out2.write(b);
      out1.close();
      out2.close();
    }
  }

  public static class MyMap2 extends Mapper {
    public void run(MapContext context) throws IOException {
      FileSystem fs = context.getInputVolumeFileSystem();
      Path file1 = new Path("case22_1");
      Path file2 = new Path("case22_2");
      // Each probe passes only if the call throws IllegalStateException. A normal return reaches
      // the RuntimeException, whose text becomes the failure message. Any other exception type
      // escapes the mapper unchanged.
      try {
        fs.create(file1);
        throw new RuntimeException("shouldn't create a input file");
      } catch (IllegalStateException ie) {}

      try {
        fs.append(file2);
        throw new RuntimeException("shouldn't append a input file");
      } catch (IllegalStateException ie) {}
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
      result.submitJob(conf2);

    } catch (Exception e) {
      result.setPass(false);
      // Only an exception whose class is exactly RuntimeException keeps its bare message. Any
      // other type, including subclasses such as IllegalStateException, is reported as class name,
      // colon and message.
      if (RuntimeException.class.equals(e.getClass())) {
        result.setMessage(e.getMessage());
      } else {
        result.setMessage(e.getClass().getName() + ":" + e.getMessage());
      }
    }
    return result;
  }
}
