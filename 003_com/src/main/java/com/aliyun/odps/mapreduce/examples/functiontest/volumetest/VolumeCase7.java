/*
 * Registers two different timestamped partitions of test_volume under the same alias "out". The
 * case passes only when submitJob returns false, and any exception fails it.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobConf;

public class VolumeCase7 implements TestCase {
  @Override
  public Result run() {
    Result result = new Result();
    try {
      JobConf conf = new JobConf();
      conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
      conf.setNumMapTasks(1);
      conf.setNumReduceTasks(0);
      // The "7_1_" and "7_2_" parts keep the two partition names distinct even if both calls read
      // the same millisecond, so only the alias is shared.
      VolumeOutputFormat.addOutput(new VolumeInfo("test_volume", "partition"
          + "7_1_" + System.currentTimeMillis()), "out", conf);
      VolumeOutputFormat.addOutput(new VolumeInfo("test_volume", "partition"
          + "7_2_" + System.currentTimeMillis()), "out", conf);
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
