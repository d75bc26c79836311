/*
 * Writes 2 KB of seeded pseudo-random bytes to case24 in one job. A second job reads the file and
 * compares it byte by byte with a fresh sequence from the same seed. Because both mappers use seed
 * 9527, the reader can rebuild the expected content without any data passing between jobs. The
 * jobs run one after the other, and a mismatch raises a RuntimeException whose message becomes the
 * Result message.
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

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class VolumeCase24 implements TestCase {
  public static class MyMap1 extends Mapper {
    public void run(MapContext context) throws IOException {
      FileSystem fs = context.getOutputVolumeFileSystem();
      DataOutputStream out = fs.create(new Path("case24"));
      int size = 2 * 1024;
      // Must match the seed and buffer size in MyMap2; changing either one alone makes the
      // comparison fail.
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
      DataInputStream in = fs.open(new Path("case24"));
      Random rand = new Random(9527);
      int size = 2 * 1024;
      byte[] a = new byte[size];
      rand.nextBytes(a);

      byte[] b = new byte[size];
      // A single read is made, and the loop below compares all 2048 positions of b after it.
      in.read(b);
      in.close();
      // Stops at the first differing index and reports it as a file check error.
      for (int i = 0; i < size; ++i) {
        if (a[i] != b[i]) {
          throw new RuntimeException("File check error");
        }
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
      result.submitJob(conf2);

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
