/*
 * Stress-tests volume metadata calls across many input volumes. run() first recreates a main
 * volume and 200 numbered volumes. A generator job then writes one empty file into each numbered
 * volume's partition. Finally 200 map tasks run, each bound to its own input alias. Each task
 * lists its input root a configurable number of times, creates an empty Map<taskId>/map.dat in the
 * shared output volume and reopens it a configurable number of times. The case passes only when
 * the main job's submitJob returns false, and fails on any exception.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.conf.OdpsConf;
import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.util.OdpsConnectionFactory;
import com.aliyun.odps.volume.FileSystem;
import com.aliyun.odps.volume.Path;
import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.ODPSConnection;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.volumes.Volume;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class VolumeCase26 implements TestCase {

  /**
   * The numbered volumes are VOLUME_NAME + "_" + i for i from 0 to VOLUME_COUNT - 1, e.g.
   * volume_case_26_0 to volume_case_26_199.
   */
  private static final String VOLUME_NAME = "volume_case_26";
  private static final String VOLUME_PARTITION_NAME = "volume_case_26_partition";
  /**
   * Sets the number of numbered volumes, output aliases in the generator job, and map tasks in the
   * main job.
   */
  private static final int VOLUME_COUNT = 200;

  public static class MyMap extends Mapper {
    public void run(MapContext context) throws IOException {
      // The alias "input_" + taskId matches the names registered in run(), so task 7 reads
      // volume_case_26_7. The pairing relies on task ids running from 0 to VOLUME_COUNT - 1.
      FileSystem fs = context.getInputVolumeFileSystem("input_" + context
          .getTaskAttemptID().getTaskId());
      Configuration conf = context.getConfiguration();
      // list.dir defaults to 5000 when the job configuration does not set it.
      int listDirCount = conf.getInt("list.dir", 5000);
      // The post-decrement makes the body run exactly listDirCount times. Progress is reported
      // each time the remaining count hits a multiple of 1000: 4000, 3000, 2000, 1000 and 0 for
      // the default 5000.
      while (listDirCount-- > 0) {
        fs.listStatus(new Path("/"));
        if (listDirCount % 1000 == 0) {
          context.progress();
          System.out.println("left list dir: " + listDirCount);
        }
      }

      FileSystem fsOut = context.getOutputVolumeFileSystem("out");
      // Each task writes under its own Map<taskId> directory, so the 200 tasks never create the
      // same file in the out volume.
      DataOutputStream out = fsOut.create(new Path("Map"
                                                   + context.getTaskAttemptID().getTaskId() + "/map.dat"));
      out.close();

      // The opens go through fsOut, the output file system, and target the file just created;
      // open.file defaults to 5000.
      int openCount = conf.getInt("open.file", 5000);
      while (openCount-- > 0) {
        DataInputStream input = fsOut.open(new Path("Map" +
                                                    context.getTaskAttemptID().getTaskId() + "/map.dat"));
        input.close();
        if (openCount % 1000 == 0) {
          context.progress();
          System.out.println("left open count: " + openCount);
        }
      }
    }
  }

  private void createInputVolume() {
    try {
      ODPSConnection conn = OdpsConnectionFactory.getODPSConnection();
      Project project = new Project(conn, OdpsConf.getInstance().getProjName());
      try {
        // The catch wraps the whole delete loop, so the first ODPSException skips every later
        // delete and creation proceeds anyway.
        Volume.delete(project, VOLUME_NAME);
        for (int i = 0; i < VOLUME_COUNT; i++) {
          Volume.delete(project, VOLUME_NAME + "_" + i);
        }
      } catch (ODPSException e) {
        // ignore;
      }
      // Any ClientException or ODPSException here is rethrown as RuntimeException, which run()
      // turns into a failed Result.
      Volume.create(project, VOLUME_NAME, "volume case 26");
      for (int i = 0; i < VOLUME_COUNT; i++) {
        Volume.create(project, VOLUME_NAME + "_" + i, "volume case 26 for " + i);
      }
    } catch (ClientException e) {
      throw new RuntimeException(e);
    } catch (ODPSException e) {
      throw new RuntimeException(e);
    }
  }

  public static class GenerateVolume extends Mapper {
    public void run(MapContext context) throws IOException {
      // Output alias i is bound to volume VOLUME_NAME_i in prepareInputVolumes, so each numbered
      // volume receives one empty file named after its index.
      for (int i = 0; i < VOLUME_COUNT; i++) {
        FileSystem fs = context.getOutputVolumeFileSystem(String.valueOf(i));
        DataOutputStream out = fs.create(new Path(String.valueOf(i)));
        out.close();
      }
    }
  }

  private void prepareInputVolumes() throws IOException {
    createInputVolume();

    JobConf conf = new JobConf();
    conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
    conf.setNumMapTasks(1);
    conf.setNumReduceTasks(0);
    conf.setMapperClass(GenerateVolume.class);
    for (int i = 0; i < VOLUME_COUNT; i++) {
      VolumeOutputFormat.addOutput(
          new VolumeInfo(VOLUME_NAME + "_" + i, VOLUME_PARTITION_NAME),
          String.valueOf(i), conf);
    }
    // The preparation job goes through JobClient.runJob, not through result, so its outcome is not
    // recorded in the Result.
    JobClient.runJob(conf);
  }

  @Override
  public Result run() {
    Result result = new Result();
    try {
      prepareInputVolumes();
      JobConf conf = new JobConf();
      conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
      conf.setNumMapTasks(VOLUME_COUNT);
      conf.setNumReduceTasks(0);
      conf.setMapperClass(MyMap.class);
      for (int i = 0; i < VOLUME_COUNT; i++) {
        VolumeInputFormat.addInput(
            new VolumeInfo(VOLUME_NAME + "_" + i,
                           VOLUME_PARTITION_NAME),
            "input_" + i, conf);
      }
      VolumeOutputFormat.addOutput(
          new VolumeInfo(VOLUME_NAME, VOLUME_PARTITION_NAME), "out", conf);
      // pass is set true only when submitJob returns false; a true return leaves pass untouched
      // here.
      if (!result.submitJob(conf)) {
        result.setPass(true);
      }
    } catch (Exception e) {
      // Only the pass flag is set; the exception's message is dropped.
      result.setPass(false);
    }
    return result;
  }
}
