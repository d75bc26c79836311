package com.aliyun.odps.compiler.lot;

import alsario.odps.datatask.Datatask;

import com.aliyun.odps.compiler.ExecutionPlan;
import com.aliyun.odps.compiler.OdpsDataTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writing a compiled data task out for checking, and reading a serialized one back.
 */
public class LotUtil {

  /**
   * Writes the task's plans, each to the file named by the stem, the task's id and the plan's
   * format (stem + "Task_0.pot" for the physical plan of Task_0).
   */
  public static void dumpDataTaskNode(OdpsDataTask task, String stem) throws IOException {
    // The stem may hold folders. "out/" plus Task_0 gives folder out.
    File parent = new File(stem + task.getId()).getParentFile();
    if (parent != null) {
      // The result of mkdirs is not checked. A folder that cannot be made shows up as a
      // FileNotFoundException when the file is opened.
      parent.mkdirs();
    }
    for (ExecutionPlan plan : new ExecutionPlan[] {task.getLogicalPlan(), task.getPhysicalPlan()}) {
      // A plan that is absent writes no file.
      if (plan != null) {
        try (OutputStream out = new FileOutputStream(stem + task.getId() + "." + plan.getName())) {
          out.write(plan.toByteArray());
        }
      }
    }
  }

  public static Datatask.DataTask loadDataTask(InputStream input) throws IOException {
    return Datatask.DataTask.parseFrom(input);
  }
}
