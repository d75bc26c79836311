/*
 * Writes a job's status to a file, using a string fetched by reflection from the static
 * getFuxiJobStatus with the access name and the two flags. Any failure, in the lookup or in the
 * file write, is logged and swallowed, so callers get no signal that the file was not written.
 */
package com.aliyun.odps.sqltask.dependency.cupid;

import com.aliyun.odps.NotImplementedException;
import com.aliyun.odps.sqltask.dependency.JobMaster;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class CupidJobMaster implements JobMaster {
  private Logger logger = ConsoleLogger.createLogger();

  @Override
  public String submitJob(String jobDescription, String jobSuffix, String permissions, String controllerName) {
    throw new NotImplementedException();
  }

  @Override
  public void getJobDetailStatusAndDump(String accessName, boolean isSimpleStatus, boolean isSync, String path) {
    try {
      String jobStatusStr = (String)this.getClass().getClassLoader().loadClass("com.aliyun.odps.cupid.requestcupid.SqlTaskWrapperUtil").getMethod("getFuxiJobStatus", String.class, boolean.class, boolean.class).invoke(null, accessName, isSimpleStatus, isSync);
      File file = new File(path);
      if (!file.exists()) {
        file.createNewFile();
      }
      // FileWriter opened without append truncates any earlier content at the path.
      BufferedWriter writer = new BufferedWriter(new FileWriter(path));
      writer.write(jobStatusStr);
      writer.flush();
      writer.close();
    } catch (Exception ex) {
      logger.logError("getFuxiJobStatus failed.", ex);
    }
  }

  @Override
  public void registerListener(String accessName) {
    throw new NotImplementedException();
  }

  @Override
  public String prepareDistributedCache(String jobDescription, String jobName, int planId, boolean isPythonEnvNeeded) {
    throw new NotImplementedException();
  }
}
