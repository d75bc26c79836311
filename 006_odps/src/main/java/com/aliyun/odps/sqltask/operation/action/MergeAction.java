/*
 * Holds the settings for a merge step: user and cluster metadata, input and output paths, trigger
 * thresholds, formats and the merge plan. Gson writes annotated fields under their SerializedName
 * keys and the rest under their field names.
 */
package com.aliyun.odps.sqltask.operation.action;

import com.aliyun.odps.sqltask.dependency.CFile;
import com.aliyun.odps.sqltask.operation.SqlActionVisitor;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class MergeAction extends SqlAction {
  // META INFORMATION
  @SerializedName("UserName")
  public String user;
  @SerializedName("ProjectName")
  public String project;
  @SerializedName("ClusterName")
  public String cluster;
  @SerializedName("ClusterNuwaAddr")
  public String clusterNuwa;
  @SerializedName("LocalScratchDir")
  public String localScratchDir;
  @SerializedName("QueryId")
  public String queryId;
  @SerializedName("JobName")
  public String jobName;


  // IO information;
  @SerializedName("PanguPaths")
  public List<String> panguPaths;
  @SerializedName("OutputPaths")
  public List<String> outputPaths;

  // Trigger parameters.
  @SerializedName("MergeTriggerFileNum")
  public int odps_sqltask_select_merge_smallfiles_threshold;
  @SerializedName("FileSizeThreshold")
  public int fileSizeThreshold;
  /**
   * The JSON key is WaitForFuxiTimeOut while the field is waitForJobMasterTimeout; renaming the
   * field leaves the key unchanged, but editing the annotation changes it.
   */
  @SerializedName("WaitForFuxiTimeOut")
  public int waitForJobMasterTimeout;

  @SerializedName("Settings")
  public Map<String, String> settings;

  @SerializedName("OutputFormats")
  public List<String> outputFormats;

  @SerializedName("CompressionStrategies")
  public List<String> compressionStrategies;

  // Internal

  public String accessName;
  /**
   * accessName, startTime and plan carry no annotation and are not transient, so Gson still
   * serializes them under their Java field names.
   */
  public long startTime;


  // The merge plan;
  public CFile.MergePlan plan;

  public MergeAction(int identifier) {
    super(identifier);
  }

  @Override
  public <R, P> R accept(SqlActionVisitor<R, P> visitor, P a) {
    return visitor.visit(this, a);
  }
}
