/*
 * Checks that a mapper asking for an input volume filesystem the job did not configure makes the
 * job fail. Only the labeled input out is registered. The mapper asks for it and then for the
 * unlabeled default, and a failed job is the passing outcome.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

public class VolumeCase17 implements TestCase {
  public static class MyMap extends Mapper {
    public void run(MapContext context) throws IOException {
      context.getInputVolumeFileSystem("out");
      // No unlabeled input is registered, so this call asks for a volume the job lacks.
      context.getInputVolumeFileSystem();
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
          conf.setMapperClass(MyMap.class);
          VolumeInputFormat.addInput(new VolumeInfo(defaultVolume,
              defaultPartition), "out", conf);

          if (!result.submitJob(conf)) {
              result.setPass(true);
          }
      } catch (Exception e) {
          // No message is set here, so an exception leaves the message as submitJob left it.
          result.setPass(false);
      }
      return result;
  }
}
