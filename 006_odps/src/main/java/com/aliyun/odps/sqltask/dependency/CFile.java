/*
 * File operations contract: build a merge plan, returned as plan and DDL-plan strings, fetch
 * select-describe results as a JSON array, and count records at a path.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.sqltask.operation.JobPlanOperation;
import com.aliyun.odps.sqltask.operation.action.MergeAction;
import com.google.gson.JsonArray;

public interface CFile {
  class MergePlan {
    public String mergePlan;
    public String mergeDDLPlan;
  }

  MergePlan generateMergePlan(MergeAction mergeAction);
  JsonArray fetchSelectDescResult (JobPlanOperation.SelectDesc selectDesc, boolean isTmpTable);
  long getRecordCount(String path);
}
