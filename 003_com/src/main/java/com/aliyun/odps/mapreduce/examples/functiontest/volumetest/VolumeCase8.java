package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobConf;

/**
 * Reads the shared test partition and writes a new timestamped partition of the same volume in
 * one job; passes when the job succeeds.
 */
public class VolumeCase8 implements TestCase {
  @Override
  public Result run() {
    Result result = new Result();
    try {
      JobConf conf = new JobConf();
      conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
      conf.setNumMapTasks(1);
      conf.setNumReduceTasks(0);
      VolumeInputFormat.addInput(new VolumeInfo(defaultVolume, defaultPartition), conf);
      // The "8_" suffix and the time in milliseconds give each run its own new partition beside
      // the input one.
      VolumeOutputFormat.addOutput(new VolumeInfo(defaultVolume, defaultPartition
          + "8_" + System.currentTimeMillis()), conf);
      result.submitJob(conf);
    } catch (Exception e) {
      result.setPass(false);
      result.setMessage(e.getClass().getName() + ":" + e.getMessage());
    }
    return result;
  }
}
