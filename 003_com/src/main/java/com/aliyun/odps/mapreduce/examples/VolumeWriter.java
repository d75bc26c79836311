/*
 * Writes pseudo-random data into a volume partition, then checks it, using two map-only jobs that
 * run one after the other. In the first job, each map task writes its own part-<taskId> file of
 * ints. In the second, the task with the same id reopens that file and compares it with a Random
 * sequence rebuilt from the same seed, throwing on the first mismatch. Both jobs read the per-task
 * int count from one configuration key and receive the same task count.
 */
package com.aliyun.odps.mapreduce.examples;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeInputFormat;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobClient;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.volume.Path;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class VolumeWriter {
  private static final int DEFAULT_DATA_SIZE = 100000;
  /**
   * Job key that holds the number of ints each task handles. Both mappers fall back to
   * DEFAULT_DATA_SIZE when it is unset.
   */
  private static final String DATA_SIZE_CONF = "task.data.size";
  public static class MyWriter extends Mapper {
    // Writes a sequence of random ints seeded by the task id.
    public void run(MapContext context) throws IOException {
      int dataSize = context.getConfiguration().getInt(DATA_SIZE_CONF, DEFAULT_DATA_SIZE);

      int taskId = context.getTaskAttemptID().getTaskId();
      // File names depend only on the task id, so each writer task makes a separate file. A reader
      // task finds its file only when its task id matches a writer's.
      DataOutputStream os = context.getOutputVolumeFileSystem().create(new Path("part-" + taskId));
      Random r = new Random(taskId);
      for (int i = 0; i < dataSize; i++) {
        // Each writeInt writes four bytes, so the default of 100000 ints gives a 400000-byte file.
        os.writeInt(r.nextInt());
      }
      os.close();
    }
  }

  public static class MyReader extends Mapper {
    // Regenerates the same seeded sequence and checks it against the written file.
    public void run(MapContext context) throws IOException {
      int dataSize = context.getConfiguration().getInt(DATA_SIZE_CONF, DEFAULT_DATA_SIZE);

      int taskId = context.getTaskAttemptID().getTaskId();
      DataInputStream is = context.getInputVolumeFileSystem().open(new Path("part-" + taskId));
      Random r = new Random(taskId);
      for (int i = 0; i < dataSize; i++) {
        // If the file holds fewer than dataSize ints, readInt throws at end of stream. Any ints
        // after the first dataSize are never read.
        if (is.readInt() != r.nextInt()) {
          throw new RuntimeException("found data inconsistence at i=" + i);
        }
      }
      is.close();
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 4) {
      System.err.println("VolumeWriter <outVolume> <outPartition> <sizePerTask> <numtasks>");
      System.exit(2);
    }

    {
      JobConf conf = new JobConf();
      conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
      // The task count is passed as the raw argument string under this key. The reader job sets
      // the same value so its task ids line up with the files written here.
      conf.set("odps.mapred.map.tasks", args[3]);
      conf.setMapperClass(MyWriter.class);
      conf.setNumReduceTasks(0);

      VolumeOutputFormat.addOutput(new VolumeInfo(args[0], args[1]), conf);
      // Stored as a string and parsed back with getInt inside each mapper.
      conf.set(DATA_SIZE_CONF, args[2]);

      JobClient.runJob(conf);
    }

    {
      JobConf conf = new JobConf();
      conf.setInputSplitMode(JobConf.SplitMode.ALLOW_NO_INPUT);
      conf.set("odps.mapred.map.tasks", args[3]);
      conf.setMapperClass(MyReader.class);
      conf.setNumReduceTasks(0);

      // Uses the same volume and partition that the writer job registered as output.
      VolumeInputFormat.addInput(new VolumeInfo(args[0], args[1]), conf);
      conf.set(DATA_SIZE_CONF, args[2]);

      JobClient.runJob(conf);
    }
  }
}
