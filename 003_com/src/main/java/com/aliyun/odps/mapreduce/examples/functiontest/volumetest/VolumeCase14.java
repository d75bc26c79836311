/*
 * Sets up a map-only job with one map task and the input volume partition as its only input;
 * ALLOW_NO_INPUT lets it run without a table input. The mapper lists the root of that partition
 * and reads each plain file to its end. It throws when the byte count differs from the listed
 * length, and that exception surfaces in the job rather than in run's catch block.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.volume.FileStatus;
import com.aliyun.odps.volume.FileSystem;
import com.aliyun.odps.volume.Path;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * test list and read the files of an input volume partition: every listed file must open and read
 * to its listed length
 */
public class VolumeCase14 implements TestCase {
  public static class MyMap extends Mapper {
    public void run(MapContext context) throws IOException {
      FileSystem fs = context.getInputVolumeFileSystem();
      // Only the root is listed: subdirectories are skipped, not descended into.
      FileStatus[] files = fs.listStatus(new Path("/"));
      byte[] buffer = new byte[1024];
      for (FileStatus status : files) {
        if (status.isDir()) {
          continue;
        }
        long len = 0;
        DataInputStream in = fs.open(status.getPath());
        // The loop counts bytes in chunks of up to 1024 until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
          len += n;
        }
        in.close();
        if (len != status.getLen()) {
          throw new RuntimeException("Read " + len + " bytes of " + status.getPath() + ", expect "
                                     + status.getLen());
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
      conf.setMapperClass(MyMap.class);
      VolumeInputFormat.addInput(new VolumeInfo(defaultVolume, defaultPartition), conf);
      result.submitJob(conf);
    } catch (Exception e) {
      result.setPass(false);
      result.setMessage(e.getClass().getName() + ":" + e.getMessage());
    }
    return result;
  }
}
