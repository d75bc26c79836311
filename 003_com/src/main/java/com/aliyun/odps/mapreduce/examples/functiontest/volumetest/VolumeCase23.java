/*
 * Checks that a job given one volume partition as both input and output can write through the
 * output file system and read the result back through the input one. The first job creates
 * case23_1 and case23_2 with 2 KB each. The second job recreates case23_1 with create and extends
 * case23_2 with append, then closes both writers. It then reads the files back, expecting 2 KB
 * from the first and 4 KB in total from the second. The jobs run in sequence, and a mismatch
 * surfaces as a RuntimeException whose message lands in the Result.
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

public class VolumeCase23 implements TestCase {
  public static class MyMap1 extends Mapper {
    public void run(MapContext context) throws IOException {
      FileSystem fs = context.getOutputVolumeFileSystem();
      DataOutputStream out1 = fs.create(new Path("case23_1"));
      DataOutputStream out2 = fs.create(new Path("case23_2"));
      Random rand = new Random();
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
      FileSystem input = context.getInputVolumeFileSystem();
      FileSystem output = context.getOutputVolumeFileSystem();
      Path file1 = new Path("case23_1");
      Path file2 = new Path("case23_2");
      // The checks below expect create on the existing case23_1 to leave it at 2 KB after this
      // write. They expect append on case23_2 to add to MyMap1's 2 KB, giving 4 KB.
      DataOutputStream out1 = output.create(file1);
      DataOutputStream out2 = output.append(file2);

      Random rand = new Random();
      byte[] b = new byte[2 * 1024];
      rand.nextBytes(b);
      out1.write(b);
      out2.write(b);
      // The reads below come after both writers are closed, and the checks assume they see the
      // data just written.
      out1.close();
      out2.close();

      DataInputStream in1 = input.open(file1);
      DataInputStream in2 = input.open(file2);
      int readNum1 = 0, readNum2 = 0;
      // Each read fills at most b.length, 2048 bytes, so one call can report at most 2 KB.
      // Reaching 4 KB for case23_2 takes the two reads below, 2048 + 2048.
      readNum1 += in1.read(b);
      if (readNum1 != 2 * 1024) {
        throw new RuntimeException("Read a null file");
      }
      readNum2 += in2.read(b);
      // This check and the next one test readNum2, the running count of bytes read from the second
      // file.
      if (readNum2 != 2 * 1024) {
        throw new RuntimeException("Read a null file");
      }
      readNum2 += in2.read(b);
      if (readNum2 != 4 * 1024) {
        throw new RuntimeException("Read a append file");
      }
      in1.close();
      in2.close();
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
      // Registering the same VolumeInfo as both input and output is what gives MyMap2 input and
      // output file systems over one partition.
      VolumeOutputFormat.addOutput(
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
