/*
 * Submits a job with no mapper class whose only input is a volume partition named with the current
 * time in milliseconds. The case passes only when submitJob returns false. An exception fails it
 * and records its class name and message.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.mapreduce.JobConf;

public class VolumeCase4 implements TestCase {
  @Override
  public Result run() {
    Result result = new Result();
    try {
      JobConf conf = new JobConf();
      conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
      conf.setNumMapTasks(1);
      conf.setNumReduceTasks(0);
      // Appending the current time in milliseconds yields a partition name that differs on each
      // run.
      VolumeInputFormat.addInput(new VolumeInfo("test_volume", "partition"
                                                + System.currentTimeMillis()), conf);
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
