/*
 * Describes a join task. CPU and memory come from the task protobuf when it sets them and
 * otherwise from the job settings for this job id and task name. The JVM memory, instance count
 * and machine-request policy key are read from join-specific settings.
 */
package com.aliyun.odps.sqltask.job.description;

import alsario.odps.pot.Pot;

import java.util.List;

public class JoinTaskDesc extends TaskDesc {
  private transient Double ratio = 1.0;

  public JoinTaskDesc(JobDesc job, Pot.Task task, List<String> parents) {
    super(job, task, parents);
    if (taskPb.hasCpu()) {
      resource.put("CPU", taskPb.getCpu());
    } else {
      resource.put("CPU", job.getSettings().getJoinTaskCpu(job.getJobId(), name));
    }
    if (taskPb.hasMemory()) {
      resource.put("Memory", taskPb.getMemory());
    } else {
      resource.put("Memory", job.getSettings().getJoinTaskMem(job.getJobId(), name));
    }
  }

  @Override
  protected void getParameters(){
    super.getParameters();
    // Records whether the settings hold an HBO plan for this job and task, after the base
    // parameters are filled.
    params.put("InstanceCountSetByHbo", job.getSettings().hasHboPlan(job.getJobName(), name));
  }

  @Override
  protected Integer getJvmMem() {
    // Math.abs turns a negative configured value positive; the default is 2048.
    return Math.abs(job.getSettings().getIntOrDefaultVal("odps.sql.udf.joiner.jvm.memory", 2048));
  }

  @Override
  protected Integer getJvmMem(String name) {
    return getJvmMem();
  }

  @Override
  protected int getTaskInstFromSetting() {
    return job.getSettings().getJoinInstCount(job.getJobId(), name);
  }

  @Override
  protected String getMachineReqKey() {
    return "odps.scheduler.joiner.machinemodelreq.policy";
  }
}
