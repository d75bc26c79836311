/*
 * Maps one plan's work onto a local scratch directory tree and reads and writes the files kept
 * there. With a plan id, the plan directory is scratchDir/planId/. Each job then gets
 * scratchDir/planId/jobName/_job_tmp, which holds jobconf.json, jobinfo.json and status.json.
 * Plan-level files such as metering.json, test3_conf.json, pot.pb and the SQL summary files sit in
 * the plan directory itself. Without a plan id, the plan directory is scratchDir. The RESOURCES
 * folder under scratchDir is shared by all plans, and constructEnvironment links it into the plan
 * directory.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.compiler.meta.ScratchDir;
import com.aliyun.odps.compiler.util.IOUtil;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * ScratchPath管理器
 */
public class ScratchDirManager implements ScratchDir {
  /**
   * Name of the shared resource folder under scratchDir and also of its link inside each plan
   * directory.
   */
  private static final String RESOURCES = "RESOURCES";
  /**
   * Last path element of every job's temp directory.
   */
  public static final String JOB_TMP = "_job_tmp";

  protected String scratchDir;
  // 无plan情况下planId为null
  protected String planId;

  public ScratchDirManager(String scratchDir) {
    this.scratchDir = scratchDir;
    this.planId = null;
  }

  public ScratchDirManager(String scratchDir, String planId) {
    this.scratchDir = scratchDir;
    this.planId = planId;
  }

  public ScratchDirManager(String scratchDir, int planId) {
    this.scratchDir = scratchDir;
    this.planId = String.valueOf(planId);
  }

  // 构建环境（资源目录软链接）
  public void constructEnvironment() {
    File file = new File(getPlanScratchDir());
    file.mkdirs();

    Path commonResourceDir = getCommonResourceDir();
    Path planResourceDir = Paths.get(file.getAbsolutePath(), RESOURCES);

    try {
      // The old entry is removed first because createSymbolicLink fails when the path already
      // exists. If the entry is a link, deleteIfExists removes the link, not the shared folder.
      // Any IOException is rethrown unchecked as OdpsSqlTaskException.
      Files.deleteIfExists(planResourceDir);
      Files.createSymbolicLink(planResourceDir, commonResourceDir);
    } catch (IOException e) {
      throw new OdpsSqlTaskException(e);
    }
  }

  private Path getCommonResourceDir() {
    return Paths.get(scratchDir, RESOURCES);
  }

  public void constructJobDir(String jobName) {
    File file = new File(getPlanScratchJobTmpDir(jobName));
    // mkdirs creates missing parents, and its result is ignored, so an existing directory is not
    // an error; MockSqlTaskUtil calls this before saving jobinfo.json.
    file.mkdirs();

  }

  public String readJobConf(String jobName) throws IOException {
    String fileName = getPlanScratchJobTmpDir(jobName) + "/jobconf.json";
    return IOUtil.readFullText(fileName);
  }

  public String readJobInfo(String jobName) throws IOException {
    String fileName = getPlanScratchJobTmpDir(jobName) + "/jobinfo.json";
    return IOUtil.readFullText(fileName);
  }


  /**
   * 获取当前Plan临时目录
   * @return 目录名称
   */
  public String getPlanScratchDir() {
    // 未设置planId时直接返回根目录
    if (planId == null) {
      return scratchDir;
    }
    // Example: scratchDir "/s" and planId "3" give "/s/3/", while the null case returns "/s" with
    // no trailing slash.
    return scratchDir + "/" + planId + "/";
  }

  /**
   * 获取当前JOB的临时目录
   * @param jobName 作业名称
   * @return 目录名称
   */
  public String getPlanScratchJobTmpDir(String jobName) {
    // Example: with plan directory "/s/3/" and job "J" this yields "/s/3/J/_job_tmp"; a relative
    // scratchDir is made absolute against the working directory.
    return getPlanScratchJobTmpPath(jobName).toFile().getAbsolutePath();
  }

  private Path getPlanScratchJobTmpPath(String jobName) {
    return Paths.get(getPlanScratchDir(), jobName, JOB_TMP);
  }

  /**
   * 获取当前JOB的目录
   * @param jobName 作业名称
   * @return 目录名称
   */
  public String getPlanScratchJobPath(String jobName){
    return  Paths.get(getPlanScratchDir(), jobName).toFile().getAbsolutePath();

  }

  public void saveMeteringResult(String content) throws IOException {
    IOUtil.writeFullText(new File(getPlanScratchDir() + "/metering.json"), content);
  }

  public void saveJobConf(String jobName, String jobInfo) throws IOException {
    String fileName = getPlanScratchJobTmpDir(jobName) + "/jobconf.json";
    File file = new File(fileName);
    IOUtil.writeFullText(file, jobInfo);
  }

  public void saveJobInfo(String jobName, String jobInfo) throws IOException {
    String fileName = getPlanScratchJobTmpDir(jobName) + "/jobinfo.json";
    File file = new File(fileName);
    IOUtil.writeFullText(file, jobInfo);
  }

  public void saveVolumeInfo(String volInfo, String type) throws IOException {
    // Volume descriptions go into the shared RESOURCES folder, not the plan directory; a type t
    // writes RESOURCES/job.volume.t.desc.
    File file = new File(String.format("%s/job.volume.%s.desc", getScratchResourceDir(), type));
    IOUtil.writeFullText(file, volInfo);
  }

  public JsonObject getPlanConfig() {
    try {
      // Read failures are rethrown unchecked; getAsJsonObject throws IllegalStateException if the
      // file's top-level value is not a JSON object.
      JsonElement parse = new JsonParser().parse(new FileReader(getPlanScratchDir() + "/test3_conf.json"));
      return parse.getAsJsonObject();
    } catch (IOException e) {
      throw new OdpsSqlTaskException(e);
    }
  }

  public void savePlanConfig(String content) throws IOException {
    IOUtil.writeFullText(new File(getPlanScratchDir() + "/test3_conf.json"), content);
  }

  public void savePot(byte[] content) throws IOException {
    IOUtil.writeAllBytes(getPlanScratchDir() + "/pot.pb", content);
  }

  public void saveFile(String fileName, String content) throws IOException {
    IOUtil.writeFullText(new File(getPlanScratchDir() + "/" + fileName), content);
  }

  /**
   * 返回JobStatus文件路径
   * @return JobStatus文件路径
   */
  public String getJobStatusPath(String jobName) {
    return getPlanScratchJobTmpPath(jobName).resolve("status.json").toFile().getAbsolutePath();
  }

  /**
   * 返回存放SQLSummary的文件路径,文本格式的
   * @return 存放SQLSummary的文件路径
   */
  public String getTextSqlSummaryPath() {
    return Paths.get(getPlanScratchDir(), "sqlstats.txt").toFile().getAbsolutePath();
  }

  /**
   * 返回存放JsonSQLSummary的文件路径，json格式的
   * @return 存放SQLSummary的文件路径
   */
  public String getJsonSqlSummaryPath() {
    return Paths.get(getPlanScratchDir(), "sqlstats.json").toFile().getAbsolutePath();
  }

  public String getScratchDir() {
    return scratchDir;
  }

  public String getScratchSplitDir() {
    if (planId == null) {
      // The split directory is named after the plan id, so a plan id is required here even though
      // the other paths accept null.
      throw new OdpsSqlTaskException("PlanId not set to ScratchDirManager");
    }
    // Example: planId "3" gives the temp directory of job "job_3", that is
    // scratchDir/3/job_3/_job_tmp.
    return getPlanScratchJobTmpDir("job_" + planId);
  }

  public String getScratchResourceDir() {
    return getCommonResourceDir().toFile().getAbsolutePath();
  }

  /**
   * Replaces any plan id given to the constructor, so paths computed afterwards move under the new
   * plan directory.
   */
  public void setPlanId(int planId) {
    this.planId = String.valueOf(planId);
  }

  public String getPlanId() {
    return planId;
  }
}
