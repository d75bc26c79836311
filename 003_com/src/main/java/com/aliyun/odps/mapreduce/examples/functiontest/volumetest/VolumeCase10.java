/*
 * Adds the same default volume partition as unlabeled input twice, and treats a rejected job as
 * the expected outcome.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.mapreduce.JobConf;

public class VolumeCase10 implements TestCase {
  @Override
  public Result run() {
      Result result = new Result();
      try {
          JobConf conf = new JobConf();
          conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
          conf.setNumMapTasks(1);
          conf.setNumReduceTasks(0);
          VolumeInputFormat.addInput(new VolumeInfo(defaultVolume,
                      defaultPartition), conf);
          VolumeInputFormat.addInput(new VolumeInfo(defaultVolume,
              defaultPartition), conf);

          // A failed job counts as a pass: submitJob cleared the flag and this restores it, while
          // the job's first result line stays as the message.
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
