package com.aliyun.odps.compiler.lot;

import alsario.odps.datatask.Datatask;

import com.aliyun.odps.compiler.OdpsDataTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writing a compiled data task out for checking, and reading a serialized one back.
 */
public class LotUtil {

  /**
   * Writes the task's serialized form to the file named by the stem and the task's id.
   */
  public static void dumpDataTaskNode(OdpsDataTask task, String stem) throws IOException {
    try (OutputStream out = new FileOutputStream(stem + task.getId())) {
      out.write(task.toByteArray());
    }
  }

  public static Datatask.DataTask loadDataTask(InputStream input) throws IOException {
    return Datatask.DataTask.parseFrom(input);
  }
}
