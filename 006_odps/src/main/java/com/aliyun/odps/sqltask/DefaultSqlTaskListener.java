/*
 * Publishes compiler-generated settings to the task connector as JSON under a single information
 * key, and ignores physical-plan events.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.compiler.ExecutionPlan;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.ContextHelper;
import com.aliyun.odps.sqltask.contract.SqlTaskModules;

import java.util.Map;

public class DefaultSqlTaskListener implements SqlTaskListener {
  @Override
  public void onSettingGenerated(Map<String, String> settings, SqlTaskModules module) {
    // Settings reported by any other module are dropped.
    if (module == SqlTaskModules.COMPILER) {
      ContextHelper.getSqlTaskConnector(Context.getInstance()).setInformation(
          "java_sqltask_set_flags",
          JsonHelper.create().toJson(settings));
    }
  }

  @Override
  public void onPhysicalPlanGenerated(int planId, ExecutionPlan plan) {

  }
}
