/*
 * Reads two different volumes in one map-only job, each under its own label, and expects the job
 * to succeed.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.mapreduce.JobConf;

import java.util.Random;

/**
 * test input two different volume
 */
public class VolumeCase13 implements TestCase {
  @Override
  public Result run() {
      Result result = new Result();
      try {
          JobConf conf = new JobConf();
          conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
          conf.setNumMapTasks(1);
          conf.setNumReduceTasks(0);
          Random r = new Random();
          int num = r.nextInt(100);

          VolumeInputFormat.addInput(new VolumeInfo(defaultVolume,
                      defaultPartition), "out1", conf);
          // defaultVolume + 1 is string concatenation, so the second volume is named test_volume1.
          VolumeInputFormat.addInput(new VolumeInfo(defaultVolume + 1,
              defaultPartition), "out2", conf);
          // The result is not inverted here, so any job failure leaves the case failed.
          result.submitJob(conf);

      } catch (Exception e) {
          result.setPass(false);
          result.setMessage(e.getClass().getName() + ":" + e.getMessage());
      }
      return result;
  }
}
