/*
 * Describes a submitted job, with Gson field names for its plain attributes. A job counts as
 * finished once a status is set, and a copy can drop the plan text.
 */
package com.aliyun.odps.sqltask.job;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class Job {
  /**
   * Has no SerializedName, so Gson maps it by its field name; null means the job is not finished.
   */
  public Status status = null;
  @SerializedName("AccessName")
  public String accessName;
  @SerializedName("JobName")
  public String jobName;
  @SerializedName("PlanId")
  public String planId;
  @SerializedName("ScratchDir")
  public String scratchDir;
  @SerializedName("Settings")
  public Map<String, String> settings;
  @SerializedName("Query")
  public String query;
  @SerializedName("Plan")
  public String plan;

  public Job(String accessName, String jobName, String planId, String scratchDir) {
    this(accessName, jobName, planId, scratchDir, null, null, null);
  }

  public Job(String accessName, String jobName, String planId, String scratchDir, Map<String, String> settings, String query, String plan) {
    this.accessName = accessName;
    this.jobName = jobName;
    this.planId = planId;
    this.scratchDir = scratchDir;
    this.settings = settings;
    this.query = query;
    this.plan = plan;
  }

  public void setFinishedStatus(Status status) {
    this.status = status;
  }

  public boolean isFinished() {
    return status != null;
  }

  /**
   * The copy passes the same settings map reference rather than a new map.
   */
  public Job createCopyWithoutPlan() {
    return new Job(accessName, jobName, planId, scratchDir, settings, query, null);
  }
}
