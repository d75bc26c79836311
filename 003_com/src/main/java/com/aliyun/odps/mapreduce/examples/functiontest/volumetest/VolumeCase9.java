/*
 * Points the volume input at a volume name that does not exist and reverses the result: a failed
 * submission counts as a pass. The mapper does nothing beyond asking for the input volume file
 * system.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

/**
 * Reads a volume that does not exist; the input counterpart of case 15, passes when the job
 * fails.
 */
public class VolumeCase9 implements TestCase {
  public static class MyMap extends Mapper {
    public void run(MapContext context) throws IOException {
      // This call is the mapper's only access to the missing volume.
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
      VolumeInputFormat.addInput(new VolumeInfo("notexist_volume", defaultPartition), conf);
      // Only a false return from submitJob sets pass here. An exception is still caught below and
      // marks the case failed.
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
