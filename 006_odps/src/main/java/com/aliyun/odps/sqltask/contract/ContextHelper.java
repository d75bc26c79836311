/*
 * Sends task state to the native SQL task connector reached through the context's dependency
 * factory and task pointer. Each method looks up the connector on every call and pushes one named
 * piece of information.
 */
package com.aliyun.odps.sqltask.contract;

import com.aliyun.odps.sqltask.dependency.SqlTaskNativeConnector;

public class ContextHelper {
  public static SqlTaskNativeConnector getSqlTaskConnector(Context context) {
    return context.getDependencyFactory()
        .getSqlTaskNativeConnector(context.getTaskPtr());
  }

  public static void setSubStatusToNativeSqlTask(Context context, long code) {
    // Repeated codes are not resent; because the sub-status starts at 0, a first call with code 0
    // sends nothing.
    if (code == context.getSqlTaskSubStatus()) {
      return;
    }
    context.setSqlTaskSubStatus(code);
    ContextHelper.getSqlTaskConnector(context)
        .setInformation("java_sqltask_set_substatus", String.valueOf(code));
  }

  public static void setPlanCount(Context context, int planCount) {
    ContextHelper.getSqlTaskConnector(context)
        .setInformation("java_sqltask_set_plan_count", String.valueOf(planCount));
  }

  public static void setRTTaskWarnings(Context context, String warnings) {
    ContextHelper.getSqlTaskConnector(context)
        .setInformation("java_sqltask_set_session_warnings", warnings);
  }
}
