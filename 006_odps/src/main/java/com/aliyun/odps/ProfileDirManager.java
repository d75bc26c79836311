/*
 * Builds per-task profile paths under date, project, instance and task directories. It writes
 * profile artifacts there through the shared file system and records each written path in a
 * caller-supplied map under a fixed key.
 */
package com.aliyun.odps;

import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.sqltask.FileSystemUtils;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProfileDirManager {
  private final String baseDir;
  /**
   * Field initializers run before the constructor body, so this formatter is ready when the
   * constructor calls getProfilePath.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
  private FileSystem fs;
  private Logger logger;
  private Map<String, String> pathRecorder;

  public ProfileDirManager() {
    this(new HashMap<>());

  }

  public ProfileDirManager(Map<String, String> pathRecorder) {
    // The base directory is fixed at construction, including that day's date, so files saved later
    // still go under the construction day's directory.
    baseDir = getProfilePath("");
    fs = DependencyProvider.getDependencyFactory().getPanguFileSystem();
    logger = SqlTaskLogger.getLogger();
    this.pathRecorder = pathRecorder;
  }

  public String getProfilePath(String fileName) {
    Context context = Context.getInstance();
    return new StringBuilder()
            .append(getProfileBasePath())
            .append(dateFormat.format(new Date()))
            .append("/").append(context.getProjectName())
            .append("/").append(context.getInstanceId())
            .append("/").append("SQL/")
            .append(context.getTaskName())
            .append("/").append(fileName)
            .toString();
  }

  /**
   * Reads the admin project's location and adds a trailing slash if missing, e.g. a/b becomes
   * a/b/InstanceProfile/.
   */
  public String getProfileBasePath() {
    Context context = Context.getInstance();
    String path = context.getDependencyFactory().getProjectInfo()
            .getPanguUri("admin_task_project", "");
    if (!path.endsWith("/")) {
      path += "/";
    }
    return path + "InstanceProfile/";
  }

  /**
   * Each save stores its path under a fixed key, so a second save of the same kind replaces the
   * earlier recorded path.
   */
  public void savePlanConfig(int planId, String content) {
    pathRecorder.put("PLAN_CONF", saveContent(getPlanConfigFileName(planId), content));
  }

  public void saveIOCounter(String planId, String content) {
    pathRecorder.put("IO_COUNTER", saveContent(planId + ".iocounter", content));
  }

  public void saveJobInfo(int planId, String content) {
    pathRecorder.put("JOBINFO", saveContent(planId + ".jobinfo", content));
  }

  public void saveResourceInfo(String taskId, String content) {
    pathRecorder.put("RESOURCE_INFO", saveContent(taskId + ".resourceinfo", content));
  }

  private String getPlanConfigFileName(int planId) {
    return planId + ".test3conf";
  }

  private String getPotFileName(int planId) {
    return planId + ".pot";
  }

  /**
   * Returns the path it built, without checking the outcome of the write.
   */
  private String saveContent(String fileName, String content) {
    String path = baseDir + fileName;
    FileSystemUtils.writeContentAsync(path, fs, content, logger);
    return path;
  }

  private String saveContent(String fileName, byte[] content) {
    String path = baseDir + fileName;
    FileSystemUtils.writeContentAsync(path, fs, content, logger);
    return path;
  }

  public String savePot(int planId, byte[] content) {
    String path = saveContent(getPotFileName(planId), content);
    pathRecorder.put("POT", path);
    return path;
  }
}
