/*
 * Describes one job submission: its name, address, service-mode flag, execution plan, IO and
 * timing fields. Helpers build the job's access name from user, query id, plan id and job name,
 * and record start and end times in epoch seconds.
 */
package com.aliyun.odps.sqltask.operation.action;

import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.SqlTaskUtil;
import com.aliyun.odps.sqltask.operation.SqlActionVisitor;

public class FuxiAction extends SqlAction {
  public String mJobName;
  public String mNuwaAddr;
  public boolean mCouldUseServiceMode;

  /**
   * Marked transient, so Java and Gson serialization skip the execution plan.
   */
  public transient Pot.ExecutionPlan pot;
  public SqlTaskUtil.JobIO jobIO;
  public String jobConf;
  public String serviceMode;
  public String jobInfo;
  public boolean isAutoMapJoinApplied;
  public boolean isPythonEnvNeeded;
  public String accessName;
  public long jobStartTime;
  public long jobEndTime;

  public com.aliyun.odps.compiler.VolumeInfo.VolumeInputInfo[] inVolumeInfo;
  public com.aliyun.odps.compiler.VolumeInfo.VolumeOutputInfo[] outVolumeInfo;


  public FuxiAction(String jobName,
                    String nuwaAddr,
                    boolean isServiceModeEnabled,
                    int identifier,
                    Pot.ExecutionPlan pot,
                    boolean isAutoMapJoinApplied,
                    boolean isPythonEnvNeeded) {

    super(identifier);
    mJobName = jobName;
    mNuwaAddr = nuwaAddr;
    mCouldUseServiceMode = isServiceModeEnabled;
    this.pot = pot;
    this.isAutoMapJoinApplied = isAutoMapJoinApplied;
    this.isPythonEnvNeeded = isPythonEnvNeeded;
  }

  /**
   * 作业名命名规则
   *
   * @param jobUser  作业所属用户
   * @param queryId  作业的queryId
   * @return 作业名称
   */
  public String generateAccessName(String jobUser, String queryId) {
    // Example: jobUser "u1", queryId "q1", plan id 3 and mJobName "job_3" give "u1/q1_3_job_3";
    // the part after the query id comes from generateJobSuffix.
    return jobUser + "/" + queryId + generateJobSuffix(getPlanId(), mJobName);
  }

  public static String generateJobSuffix(int planId, String jobName) {
    return "_" +
           planId +
           "_" +
           jobName;
  }

  @Override
  public <R, P> R accept(SqlActionVisitor<R, P> visitor, P a) {
    return visitor.visit(this, a);
  }

  /**
   * For plan id 3 this returns "job_3".
   */
  public static String getJobName(int planId) {
    return "job_" + planId;
  }

  /**
   * Stores whole seconds since the epoch; integer division drops the milliseconds, so 1500 ms
   * becomes 1. setJobEndTime uses the same scale, so end minus start is a duration in seconds.
   */
  public void setJobStartTime() {
    this.jobStartTime = System.currentTimeMillis() / 1000;
  }

  public void setJobEndTime() {
    this.jobEndTime = System.currentTimeMillis() / 1000;
  }
}
