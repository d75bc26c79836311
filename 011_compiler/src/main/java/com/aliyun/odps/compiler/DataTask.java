/*
 * A task in a data job, with its dependencies and its logical and physical plans.
 */
package com.aliyun.odps.compiler;

import java.util.List;

public interface DataTask {
  String getId();

  int getSeqId();

  boolean isDdl();

  List<? extends DataTask> getDependencies();

  ExecutionPlan getPhysicalPlan();

  ExecutionPlan getLogicalPlan();
}
