/*
 * Registers 257 volume outputs in one job with no mapper class set, each under a distinct
 * timestamped partition and an alias from out1 to out257. The case passes only if submitJob
 * returns false. An exception during setup fails the case and records its class name and message.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobConf;

public class VolumeCase3 implements TestCase {
  @Override
  public Result run() {
    Result result = new Result();
    try {
      JobConf conf = new JobConf();
      conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
      conf.setNumMapTasks(1);
      conf.setNumReduceTasks(0);
      // i runs from 1 to 257, giving 257 outputs, e.g. partition "partition2_1_" plus the current
      // milliseconds, under alias "out1".
      for (int i = 1; i < 258; ++i) {
        VolumeOutputFormat.addOutput(new VolumeInfo("test_volume", "partition"
            + "2_" + i + "_" + System.currentTimeMillis()), "out" + i, conf);
      }
      if (!result.submitJob(conf)) {
        result.setPass(true);
      }
    } catch (Exception e) {
      result.setPass(false);
      result.setMessage(e.getClass().getName() + ":" + e.getMessage());
    }
    return result;
  }
}
