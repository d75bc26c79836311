package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.compiler.VolumeInfo;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.job.JobInfo;
import com.aliyun.odps.sqltask.job.JobSummaryCollector;
import com.aliyun.odps.sqltask.job.JobSummaryGenerator;
import com.aliyun.odps.sqltask.job.OdpsJobSummary;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MockSqlTaskUtil implements SqlTaskUtil {
  ScratchDirManager scratchDirManager;
  Logger logger = DependencyProvider.getDependencyFactory().getLogger();

  /**
   * Only scratchDir and planId are kept, so job directories live under scratchDir/planId.
   */
  public MockSqlTaskUtil(String scratchDir, String queryId, String planId) {
    this.scratchDirManager = new ScratchDirManager(scratchDir, planId);
  }
  @Override
  public void constructEnvironment() {
  }

  /**
   * Any IOException while reading, including a missing file, counts as no job info.
   */
  private boolean hasJobInfo(String jobName) {
    try {
      scratchDirManager.readJobInfo(jobName);
      return true;
    } catch (IOException e) {
      return false;
    }
  }


  @Override
  // 模拟向nuwa要信息
  public JobJsonResponse genJobMasterJson(String jobName, String nuwaAddr, boolean couldUseServiceMode) {
    JobJsonResponse jobJsonResponse = new JobJsonResponse();
    jobJsonResponse.jobIO = new JobIO();
    jobJsonResponse.jobIO.outputPaths = new HashMap<>();
    // errorCode stays 0 and permissions stays null, so the response always reads as a success with
    // an empty output map.
    jobJsonResponse.jobConf = "{\"name\": \"JobConf\"}";

    try {
      scratchDirManager.constructJobDir(jobName);

      // The check keeps the first jobinfo.json, so repeated calls for the same job never overwrite
      // it.
      if (!hasJobInfo(jobName)) {
        JobInfo jobinfo = new JobInfo();
        jobinfo.instance_count = 100;
        jobinfo.service_mode = Context.getInstance().getSettingsManager().get("odps.service.mode");
        scratchDirManager.saveJobInfo(jobName, JsonHelper.create().toJson(jobinfo));
      }
    } catch (IOException e) {
      // Failures are only printed; the caller still receives the response.
      e.printStackTrace();
    }

    return jobJsonResponse;
  }

  @Override
  public String getJobPanguPermissions(String jobName, String nuwaAddr) {
    return null;
  }

  @Override
  public String genSqlSummary() {
    return null;
  }

  @Override
  // 不依赖c++版本，可以调用java版本
  public OdpsJobSummary genJobSummary(String jobName, JobSummaryCollector collector) {
    logger.logInfo("genJobSummary using java version");

    String fileName = scratchDirManager.getPlanScratchJobTmpDir(jobName);
    String planId = scratchDirManager.getPlanId();
    try {
      // Any exception from building, generating or dumping is caught below, so callers get null
      // instead of an exception and must handle that case.
      JobSummaryGenerator sqlSummaryGenerator = new JobSummaryGenerator(fileName, planId, collector);
      sqlSummaryGenerator.generate();
      sqlSummaryGenerator.dump();

      return sqlSummaryGenerator.getJobSummary();
    } catch (Exception e) {
      logger.logWarning("java version error " + OdpsSqlTaskException.debugString(e));
      return null;
    }
  }

  @Override
  public void generateJavaPolicy(String project, Resource[] resources, VolumeInfo.VolumeInputInfo[] inVolumeInfo, VolumeInfo.VolumeOutputInfo[] outVolumeInfo) {
  }

  @Override
  public void processVolumes(String project, String input, String output) {
  }

  @Override
  public String getVolume(String project, String volumeName, String cluster) {
    return null;
  }

  @Override
  public String getPartitionLocation(String project, String volumeName, String partName, String cluster) {

    return null;
  }

  @Override
  public String preparePartitionLocation(String guid, String location, String project, String volumeName, String partName, String cluster) {
    return null;
  }

  @Override
  public void processCacheInfo(String jobName, String jobId, Map<String, JobSummaryCollector.DataCacheMeta> outputMemFiles) {
  }

  /**
   * This class never writes jobconf.json itself, so this read depends on another writer and
   * propagates its IOException.
   */
  @Override
  public String readJobConf(String jobName) throws IOException {
    return scratchDirManager.readJobConf(jobName);
  }

  /**
   * Returns the jobinfo.json seeded by genJobMasterJson, or throws IOException if that file was
   * never written for the job.
   */
  @Override
  public String readJobInfo(String jobName) throws IOException {
    return scratchDirManager.readJobInfo(jobName);
  }

  @Override
  // 释放io资源
  public void close() {
  }
}
