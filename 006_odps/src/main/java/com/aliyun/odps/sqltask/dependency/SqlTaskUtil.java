/*
 * Contract for the per-plan helper that prepares the scratch environment, produces job master JSON
 * and job summaries, resolves volume and partition locations, and reads job files. MockSqlTaskUtil
 * implements it over a local ScratchDirManager. close is redeclared without throws Exception, so
 * try-with-resources over a SqlTaskUtil needs no catch for a checked exception from closing.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.compiler.VolumeInfo;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.sqltask.job.JobSummaryCollector;
import com.aliyun.odps.sqltask.job.OdpsJobSummary;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface SqlTaskUtil extends AutoCloseable {
  /**
   * Same folder name as ScratchDirManager's private RESOURCES constant.
   */
  String RESOURCES = "RESOURCES";

  // 构建环境变量（软链接等）
  void constructEnvironment();

  // 生成Job.json
  JobJsonResponse genJobMasterJson(String jobName, String nuwaAddr, boolean couldUseServiceMode);

  String getJobPanguPermissions(String jobName, String nuwaAddr);

  // 生成sql summary
  String genSqlSummary();

  // 产生JobSummary的接口
  OdpsJobSummary genJobSummary(String jobName, JobSummaryCollector collector);

  void generateJavaPolicy(String project, Resource[] resources, VolumeInfo.VolumeInputInfo[] inVolumeInfo, VolumeInfo.VolumeOutputInfo[] outVolumeInfo);

  // 处理IO信息
  void processVolumes(String project, String input, String output);

  String getVolume(String project,String volumeName,String cluster);
  String getPartitionLocation(String project, String volumeName, String partName,String cluster);
  String preparePartitionLocation(String guid, String location, String project, String volumeName, String partName,String cluster);

  // 本地cache管理
  void processCacheInfo(String jobName, String jobId, Map<String, JobSummaryCollector.DataCacheMeta> outputMemFiles);

  String readJobConf(String jobName) throws IOException;

  String readJobInfo(String jobName) throws IOException;

  // 释放io资源
  @Override
  void close();

  /**
   * Result of genJobMasterJson; MockSqlTaskUtil fills jobIO and jobConf and leaves errorCode at 0.
   */
  class JobJsonResponse {
    public int errorCode;
    public String errorMsg;
    public JobIO jobIO;
    public String permissions;
    public String jobConf;
  }


  class JobIO {
    /**
     * The SerializedName keys make Gson read and write these fields as input, output and
     * external_outputs.
     */
    @SerializedName("input")
    public List<String> inputPaths;
    @SerializedName("output")
    public Map<String, String> outputPaths;
    @SerializedName("external_outputs")
    public Map<String, List<String>> externalOutputs;
  }

}
