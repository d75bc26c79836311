/*
 * Exercises basic volume filesystem operations in one map task that writes to the default volume
 * partition. The mapper runs a fixed sequence: a 1,000,000-byte file, 1024 files in one directory,
 * listing with and without filters, recursive deletion, and repeated overwrite or append of one
 * file. Each check throws on a mismatch.
 */
package com.aliyun.odps.mapreduce.examples.functiontest.volumetest;

import com.aliyun.odps.io.VolumeInfo;
import com.aliyun.odps.io.VolumeOutputFormat;
import com.aliyun.odps.mapreduce.JobConf;
import com.aliyun.odps.mapreduce.MapContext;
import com.aliyun.odps.mapreduce.Mapper;
import com.aliyun.odps.volume.FileStatus;
import com.aliyun.odps.volume.FileSystem;
import com.aliyun.odps.volume.Path;
import com.aliyun.odps.volume.PathFilter;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

/**
 * test basic functions
 * 1. create file and write enough data
 * 2. create many files in a dir
 * 3. list fileStatus
 * 4. delete files
 */
public class VolumeCase20 implements TestCase {
  public static class MyMap extends Mapper {
    public void run(MapContext context) throws IOException {
      FileSystem outputVolumeFileSystem = context.getOutputVolumeFileSystem();
      Path file1 = new Path("case20");
      Path file2 = new Path("case20/case20");
      // The directory is made first, so case20/case20 is created as a file inside it.
      outputVolumeFileSystem.mkdirs(file1);
      DataOutputStream out = outputVolumeFileSystem.create(file2);
      Random r = new Random();
      byte[] buffer = new byte[10000];
      // 100 writes of a 10000-byte buffer make 10000 * 100 = 1,000,000 bytes, the length checked
      // after close.
      for (int i = 0; i < 100; i++) {
        r.nextBytes(buffer);
        out.write(buffer);
      }
      out.close();
      if (outputVolumeFileSystem.getFileStatus(file2).getLen() != 10000 * 100) {
        throw new IOException("Create file failed");
      }

      // create many files in a dir
      Path dir1 = new Path("case20_1");
      outputVolumeFileSystem.mkdirs(dir1);
      for (int i = 0; i < 1024; i++) {
        Path tmp = new Path("case20_1/case20_" + i);
        outputVolumeFileSystem.create(tmp);
      }
      // Exactly the 1024 created files must be listed; any other count is put in the message.
      FileStatus[] list = outputVolumeFileSystem.listStatus(dir1);
      if (list.length != 1024) {
        throw new RuntimeException("List fileStatus failed (" + list.length +
            ")");
      }
      // delete must report false for a missing path rather than true.
      if (outputVolumeFileSystem.delete(new Path("notexist"))) {
        throw new RuntimeException(
            "delete an unexist file must return false");
      }
      // recursive delete
      Path dir2 = new Path("case20_2");
      Path[] dir3 = new Path[1024];
      outputVolumeFileSystem.mkdirs(dir2);
      // Each of the 1024 subdirectories, case0 to case1023, gets one file named file, so the
      // layout is case20_2/caseN/file.
      for (int i = 0; i < 1024; i++) {
        dir3[i] = new Path("case20_2/case" + i);
        outputVolumeFileSystem.mkdirs(dir3[i]);
        outputVolumeFileSystem.create(new Path("case20_2/case" + i + "/file"));
      }
      // Listing the array of 1024 subdirectories returns their contents together: one file each,
      // 1024 in all.
      list = outputVolumeFileSystem.listStatus(dir3);
      if (list.length != 1024) {
        throw new RuntimeException("List fileStatus failed (" + list.length +
            ")");
      }
      // Every direct child of case20_2 is named caseN, so the filter passes all 1024
      // subdirectories.
      list = outputVolumeFileSystem.listStatus(dir2, new PathFilter() {
        public boolean accept(Path path) {
          if (path.getName().startsWith("case")) {
            return true;
          }
          return false;
        }
      });
      if (list.length != 1024) {
        throw new RuntimeException(
            "List fileStatus with PathFilter failed (" +
            list.length + ")");
      }
      // Only entries whose name ends in file pass, one per subdirectory, and this list of files
      // drives the deletes below.
      list = outputVolumeFileSystem.listStatus(dir3, new PathFilter() {
        public boolean accept(Path path) {
          if (path.getName().endsWith("file")) {
            return true;
          }
          return false;
        }
      });
      if (list.length != 1024) {
        throw new RuntimeException(
            "List fileStatus with PathFilter failed (" +
            list.length + ")");
      }
      for (FileStatus status : list) {
        outputVolumeFileSystem.delete(status.getPath(), true);
      }
      // Once the files are deleted, case20_2 still holds the empty subdirectories when this
      // one-argument delete removes it.
      outputVolumeFileSystem.delete(dir2);
      // listStatus on the deleted dir must throw FileNotFoundException; if it returns instead, the
      // RuntimeException thrown next is not caught here and ends the task.
      try {
        list = outputVolumeFileSystem.listStatus(dir2);
        throw new RuntimeException("Delete file exist");
      } catch (FileNotFoundException ex) {
        // the deleted dir must be gone
      }
      // overwrite and append the same file repeatedly
      Path dir4 = new Path("case20_5");
      Path file3 = new Path("case20_5/file");
      outputVolumeFileSystem.mkdirs(dir4);
      // The file is created and closed first, so the first append finds an existing file.
      outputVolumeFileSystem.create(file3).close();
      // 1024 random choices between overwrite and append, each closed with no data written; the
      // final length is not checked.
      for (int i = 0; i < 1024; i++) {
        if (r.nextBoolean()) {
          outputVolumeFileSystem.create(file3, true).close();
        } else {
          outputVolumeFileSystem.append(file3).close();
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
      VolumeOutputFormat.addOutput(new VolumeInfo(defaultVolume,
          defaultPartition), conf);
      result.submitJob(conf);
    } catch (Exception e) {
      result.setPass(false);
      // Only an exception of exactly RuntimeException keeps its bare message.
      if (RuntimeException.class.equals(e.getClass())) {
        result.setMessage(e.getMessage());
      } else {
        result.setMessage(e.getClass().getName() + ":" + e.getMessage());
      }
    }
    return result;
  }
}
