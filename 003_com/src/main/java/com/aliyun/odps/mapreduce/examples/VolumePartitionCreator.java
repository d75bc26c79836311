/*
 * Submits one map-only job with no input, a single map task and a mapper that writes nothing. Its
 * only setting of note is the volume and partition from the first two arguments, which are
 * registered as the job's output.
 */
package com.aliyun.odps.mapreduce.examples;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;

import java.io.IOException;

public class VolumePartitionCreator {

  public static class MapClass extends Mapper {
    // Writes nothing; running the job is enough to create the output partition.
    public void run(MapContext context) throws IOException {
    }
  }

  public static void main(String[] args) throws Exception {
    // Any arguments after the first two are ignored. With fewer than two, the usage line is
    // printed and the program exits with status 2.
    if (args.length < 2) {
      System.err.println("VolumePartitionCreator <outVolume> <outPartition> ");
      System.exit(2);
    }

    JobConf conf = new JobConf();
    // No input is added to this job, so the split mode must allow a job without input for its
    // single map task to run.
    conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
    conf.setNumMapTasks(1);
    conf.setMapperClass(MapClass.class);
    conf.setNumReduceTasks(0);

    VolumeOutputFormat.addOutput(new VolumeInfo(args[0], args[1]), conf);

    JobClient.runJob(conf);
  }
}
