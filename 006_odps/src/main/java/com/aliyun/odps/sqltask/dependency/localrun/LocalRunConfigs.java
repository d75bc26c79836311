/*
 * Lays out the local-run directory tree under a root, which defaults to ~/.odps_localrun. Static
 * methods give paths shared by every instance: warehouse data for projects, tables and partitions,
 * plus meta entries for table and view schemas, functions and resources. Instance methods give
 * paths under workspace/<instanceId>: compile, codegen, result and the plan files. Most getters
 * create missing directories as a side effect, and name lookups first scan existing children
 * ignoring case. The result readers join result/<jobSuffix> directories with LocalRunner's
 * "job.suffix" setting to load LocalRunData. The root path and time zone are static state shared
 * by every caller.
 */
package com.aliyun.odps.sqltask.dependency.localrun;

import com.aliyun.odps.sqltask.SQLTaskTimezoneUtil;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.localrun.LocalRunner;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class LocalRunConfigs {
  public static final String COLUMN_SEPERATOR = ",";
  public static Logger logger = ConsoleLogger.createLogger();
  /**
   * ret.idx1.idx2 = null 情况下，会存成 ret.idx1\0
   */
  public static final char NULL_SAVE_INDICATOR = '\0';
  /**
   * ret.idx1.idx2 = null 情况下，会以 ret.idx1\\N 展示
   */
  public static final String NULL_SHOW_INDICATOR = "\\\\N";

  /**
   * Stays null until setRootPath or the first getRootPath call fills it.
   */
  private static String rootPath;
  /**
   * Set this before any path call; otherwise the default root is used.
   */
  public static void setRootPath(String rootPath) {
    LocalRunConfigs.rootPath = rootPath;
  }
  public static String getRootPath() {
    // The default is used lazily. For example, with user.home = /home/u and separator "/", the
    // root becomes /home/u/.odps_localrun. The directory is created on every call if it is
    // missing.
    if (rootPath == null) {
      rootPath = System.getProperty("user.home") + System.getProperty("file.separator") + ".odps_localrun";
    }
    File rootFile = new File(rootPath);
    if (!rootFile.exists()) {
      rootFile.mkdirs();
    }
    return rootPath;
  }

  /** The task's time zone (odps.sql.timezone), in which the local run computes and prints datetimes. */
  private static TimeZone timeZone = TimeZone.getTimeZone(SQLTaskTimezoneUtil.DEFAULT_TIMEZONE);
  public static void setTimeZone(TimeZone timeZone) {
    LocalRunConfigs.timeZone = timeZone;
  }
  public static TimeZone getTimeZone() {
    return timeZone;
  }

  /**
   * Names this object's subdirectory under workspace. Each LocalRunConfigs serves exactly one
   * instance.
   */
  private String instanceId;

  public LocalRunConfigs(String instanceId) {
    this.instanceId = instanceId;
  }

  public String getInstanceRootPath() {
    // For example, root/workspace/<instanceId>, created if absent. Every other instance path
    // builds on this one.
    File instanceDir = new File(getWorkingDir(), instanceId);
    if (!instanceDir.exists()) {
      instanceDir.mkdirs();
    }
    return instanceDir.getAbsolutePath();
  }

  public String getWorkingDir() {
    File workingFile = new File(getRootPath(), "workspace");
    if (!workingFile.exists()) {
      workingFile.mkdirs();
    }
    return workingFile.getAbsolutePath();
  }

  public String getCompilePath() {
    File compileDir = new File(getInstanceRootPath(), "compile");
    if (!compileDir.exists()) {
      compileDir.mkdirs();
    }
    return compileDir.getAbsolutePath();
  }

  public String getCodeGenPath() {
    File codegenDir = new File(getInstanceRootPath(), "codegen");
    if (!codegenDir.exists()) {
      codegenDir.mkdirs();
    }
    return codegenDir.getAbsolutePath();
  }

  /**
   * Unlike the overload, this creates nothing. It returns null when the result directory is
   * missing and throws when the instance has no registered runner. Otherwise it uses the last
   * runner's job.suffix without checking that the subdirectory exists.
   */
  public String getResultPath() {
    File resultDir = new File(getInstanceRootPath(), "result");
    if (!resultDir.exists()) {
      return null;
    }
    // 通过最后一个 runner 的 job.suffix 来定位真实结果目录
    List<LocalRunner> runners = LocalRunner.getLocalRunners(instanceId);
    if (runners == null || runners.isEmpty()) {
      throw new RuntimeException("No local runner with instance id: " + instanceId);
    }
    String jobSuffix = runners.get(runners.size() - 1).getSetting("job.suffix");
    return new File(resultDir, jobSuffix).getAbsolutePath();
  }

  /**
   * Creates result/<jobSuffix> when missing, so readers of this path always see a directory on a
   * normal filesystem.
   */
  public String getResultPath(String jobSuffix) {
    File resultDir = new File(getInstanceRootPath(), "result");
    File suffixDir = new File(resultDir, jobSuffix);

    if (!suffixDir.exists()) {
      suffixDir.mkdirs();
    }
    return suffixDir.getAbsolutePath();
  }


  public static String getWarehousePath() {
    File warehouseDir = new File(new File(getRootPath()), "warehouse");
    if (!warehouseDir.exists()) {
      warehouseDir.mkdirs();
    }
    return warehouseDir.getAbsolutePath();
  }

  public static String getMetaRootPath() {
    File metaDir = new File(new File(getRootPath()), "meta");
    if (!metaDir.exists()) {
      metaDir.mkdirs();
    }
    return metaDir.getAbsolutePath();
  }

  /**
   * Reads the root through getRootPath(), so an unset root falls back to the default. Names match
   * case-insensitively, so an existing "Proj" is reused for "proj".
   */
  public static String getProjectPath(String projectName) {
    File parentFile = new File(getRootPath(), "warehouse");
    // listFiles gives null while warehouse does not yet exist. The scan is then skipped and the
    // project directory is created directly.
    if (parentFile.listFiles() != null) {
      for (File subFile : parentFile.listFiles()) {
        if (projectName.equalsIgnoreCase(subFile.getName())) {
          return subFile.getAbsolutePath();
        }
      }
    }
    File projFile = new File(parentFile, projectName);
    if (!projFile.exists()) {
      projFile.mkdirs();
    }
    return projFile.getAbsolutePath();

  }

  public static String getTablePath(String projectName, String tableName) {
    // Tables sit under <project>/__tables__ and use the same rule as projects: reuse a name
    // matching ignoring case, else create one.
    File parentFile = new File(getProjectPath(projectName), "__tables__");
    if (parentFile.listFiles() != null) {
      for (File subFile : parentFile.listFiles()) {
        if (tableName.equalsIgnoreCase(subFile.getName())) {
          return subFile.getAbsolutePath();
        }
      }
    }
    File tableFile = new File(parentFile, tableName);
    if (!tableFile.exists()) {
      tableFile.mkdirs();
    }
    return tableFile.getAbsolutePath();
  }

  /**
   * 获取function的存储路径
   * @param projectName
   * @return
   */
  public static String getFunctionPath(String projectName) {
    // Gives root/meta/<project>/functions. Only the parent directory is created here;
    // getFunctionDdlPath creates functions itself when needed.
    Path tablePath = Paths.get(getRootPath(), "meta", projectName, "functions");
    String ret = tablePath.toString();

    File tableFile = new File(ret);
    if (!tableFile.getParentFile().exists()) {
      tableFile.getParentFile().mkdirs();
    }
    return ret;
  }
  /**
   * 获取function的ddl路径
   * @param projectName
   * @return
   */
  public static String getFunctionDdlPath(String projectName, String functionName) {
    // Returns an existing <name>.ddl that matches ignoring case. Otherwise it returns a path for a
    // new file, creating only the directory and not the file.
    String functionPath = getFunctionPath(projectName);
    File parentFile = new File(functionPath);
    String fileName = functionName + ".ddl";
    if (parentFile.listFiles() != null) {
      for (File subFile : parentFile.listFiles()) {
        if (fileName.equalsIgnoreCase(subFile.getName())) {
          return subFile.getAbsolutePath();
        }
      }
    }
    if (!parentFile.exists()) {
      parentFile.mkdirs();
    }
    return new File(functionPath, fileName).getAbsolutePath();
  }

  /**
   * Jar DDL files sit directly in the resources directory, while the jar files sit in its JAR
   * subdirectory (see getJarPath).
   */
  public static String getJarDdlPath(String projectName, String jarName) {
    String resourcePath = getResourcePath(projectName);
    File parentFile = new File(resourcePath);
    String fileName = jarName + ".ddl";
    if (parentFile.listFiles() != null) {
      for (File subFile : parentFile.listFiles()) {
        if (fileName.equalsIgnoreCase(subFile.getName())) {
          return subFile.getAbsolutePath();
        }
      }
    }
    if (!parentFile.exists()) {
      parentFile.mkdirs();
    }
    return new File(resourcePath, fileName).getAbsolutePath();
  }

  public static String getJarPath(String projectName, String jarName) {
    String resourcePath = getResourcePath(projectName);
    File parentFile = new File(resourcePath, "JAR");
    if (parentFile.listFiles() != null) {
      for (File subFile : parentFile.listFiles()) {
        if (jarName.equalsIgnoreCase(subFile.getName())) {
          return subFile.getAbsolutePath();
        }
      }
    }
    if (!parentFile.exists()) {
      parentFile.mkdirs();
    }
    return new File(parentFile, jarName).getAbsolutePath();
  }

  /**
   * 获取resource的存储路径
   * @param projectName
   * @return
   */
  public static String getResourcePath(String projectName) {
    Path tablePath = Paths.get(getRootPath(), "meta", projectName, "resources");
    String ret = tablePath.toString();

    File tableFile = new File(ret);
    if (!tableFile.getParentFile().exists()) {
      tableFile.getParentFile().mkdirs();
    }
    return ret;
  }

  /**
   * 获得工程的元数据信息存储位置
   * @param projectName
   * @return
   */
  public static String getProjectMetaPath(String projectName) {
    // Same lookup-or-create rule as getProjectPath, but under meta instead of warehouse.
    File parentFile = new File(getRootPath(), "meta");
    if (parentFile.listFiles() != null) {
      for (File subFile : parentFile.listFiles()) {
        if (projectName.equalsIgnoreCase(subFile.getName())) {
          return subFile.getAbsolutePath();
        }
      }
    }
    File projFile = new File(parentFile, projectName);
    if (!projFile.exists()) {
      projFile.mkdirs();
    }
    return projFile.getAbsolutePath();
  }

  /**
   * 获得表的元数据存储位置
   * @param projectName
   * @param tableName
   * @return
   */
  public static String getTableMetaPath(String projectName, String tableName) {
    // Tables and views share meta/<project>/tables/<name>. A table stores schema.ddl there and a
    // view stores view.ddl, so a name matched case-insensitively resolves to the existing
    // directory.
    File parentFile = new File(getProjectMetaPath(projectName), "tables");
    if (parentFile.listFiles() != null) {
      for (File subFile : parentFile.listFiles()) {
        if (tableName.equalsIgnoreCase(subFile.getName())) {
          return new File(subFile, "schema.ddl").getAbsolutePath();
        }
      }
    }
    File tableFile = new File(parentFile, tableName);
    if (!tableFile.exists()) {
      tableFile.mkdirs();
    }
    return new File(tableFile, "schema.ddl").getAbsolutePath();
  }

  /**
   * 获得视图的元数据存储位置
   * @param projectName
   * @param viewName
   * @return
   */
  public static String getViewMetaPath(String projectName, String viewName) {
    File parentFile = new File(getProjectMetaPath(projectName), "tables");
    if (parentFile.listFiles() != null) {
      for (File subFile : parentFile.listFiles()) {
        if (viewName.equalsIgnoreCase(subFile.getName())) {
          return new File(subFile, "view.ddl").getAbsolutePath();
        }
      }
    }
    File viewFile = new File(parentFile, viewName);
    if (!viewFile.exists()) {
      viewFile.mkdirs();
    }
    return new File(viewFile, "view.ddl").getAbsolutePath();
  }

  /**
   * Each pair becomes one nested directory named key followed directly by value, matched ignoring
   * case within the current level and created when absent. For example, pairs (dt,1),(hr,2) on
   * table T give T/dt1/hr2. An empty list returns the table path, and a null value appends "null".
   */
  public static String getPartitionPath(String projectName, String tableName,
      List<ImmutablePair<String, Object>> partitionValues) {
    String tablePath = getTablePath(projectName, tableName);
    File parentFile = new File(tablePath);
    for (ImmutablePair<String, Object> part : partitionValues) {
      String subName = part.getKey() + part.getValue();
      boolean subFileFound = false;
      if (parentFile.listFiles() != null) {
        for (File subFile : parentFile.listFiles()) {
          if (subFile.getName().equalsIgnoreCase(subName)) {
            parentFile = subFile;
            subFileFound = true;
            break;
          }
        }
      }
      if (!subFileFound) {
        parentFile = new File(parentFile, subName);
        parentFile.mkdirs();
      }
    }
    return parentFile.getAbsolutePath();
  }

  public String getPanguPath() {
    // A per-instance subdirectory, created on demand like compile and codegen.
    File panguDir = new File(new File(getInstanceRootPath()), "pangu");
    if (!panguDir.exists()) {
      panguDir.mkdirs();
    }
    return panguDir.getAbsolutePath();
  }

  public String getNuwaPath() {
    File nuwaDir = new File(new File(getInstanceRootPath()), "nuwa");
    if (!nuwaDir.exists()) {
      nuwaDir.mkdirs();
    }
    return nuwaDir.getAbsolutePath();
  }

  public String getInstanceId() {
    return instanceId;
  }

  /**
   * Goes through the no-argument getResultPath, so it shares that method's null path and exception
   * cases. The LocalRunData is built without a job suffix.
   */
  public LocalRunData getInstanceResult() {
    String resultPath = getResultPath();
    LocalRunData localRunData = new LocalRunData(instanceId);
    localRunData.setDataPath(resultPath);
    localRunData.loadLocalRunData();
    return localRunData;
  }

  public LocalRunData getInstanceResult(String jobSuffix) {
    // This overload creates the suffix directory, but data is loaded only when its "data"
    // subfolder exists. A job that wrote nothing yields null, not an empty result.
    String resultPath = getResultPath(jobSuffix);
    String dataPath = Paths.get(resultPath, "data").toString();
    if (new File(dataPath).exists()) {
      LocalRunData localRunData = new LocalRunData(instanceId, jobSuffix);
      localRunData.setDataPath(resultPath);
      localRunData.loadLocalRunData();
      return localRunData;
    }
    return null;
  }

  public LocalRunData getInstanceFinalResult() {
    // The last registered runner is treated as the final job. The method returns null when the
    // instance has none.
    List<LocalRunner> runners = LocalRunner.getLocalRunners(instanceId);
    if (runners == null || runners.isEmpty()) {
      return null;
    }
    String jobSuffix = runners.get(runners.size() - 1).getSetting("job.suffix");
    return getInstanceResult(jobSuffix);
  }

  public Map<String, LocalRunData> getInstanceResults() {
    // Each subdirectory of result is taken as a job suffix. Map values may be null when that
    // directory lacks a data folder, and HashMap keeps no order.
    File resultDir = new File(getInstanceRootPath(), "result");
    Map<String, LocalRunData> ret = new HashMap<>();
    Arrays.stream(
        resultDir.listFiles())
        .filter(file -> file.isDirectory())
        .forEach(dir -> {
          String jobSuffix = dir.getName();
          LocalRunData resultData = getInstanceResult(jobSuffix);
          ret.put(jobSuffix, resultData);
        });
    return ret;
  }

  public String getInstancePlanPath() {
    // Only the instance directory is created. The plan and .gv files themselves are left to
    // whoever writes them.
    String instanceRoot = getInstanceRootPath();
    File planPath = new File(instanceRoot, "data_task.plan");
    return planPath.getAbsolutePath();
  }

  public String getInstanceGvPath() {
    String instanceRoot = getInstanceRootPath();
    File planPath = new File(instanceRoot, "data_task.gv");
    return planPath.getAbsolutePath();
  }
}
