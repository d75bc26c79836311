/* Stand-in for the service SDK's MapReduce task id: the stage and the instance index within it. */
package com.aliyun.odps.mapred;

public class TaskId {

  private final String stageId;
  private final int instId;

  public TaskId(String stageId, int instId) {
    this.stageId = stageId;
    this.instId = instId;
  }

  public String getStageId() {
    return stageId;
  }

  public int getInstId() {
    return instId;
  }

  public boolean isMap() {
    return stageId.startsWith("M");
  }

  @Override
  public String toString() {
    return stageId + "_" + instId;
  }
}
