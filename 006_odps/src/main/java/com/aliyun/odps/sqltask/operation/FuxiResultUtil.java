/*
 * Checks a scheduler failure message for the fixed preemption text. On a match it marks the action
 * FAILED, sets a status asking for a rerun because of preemption, and returns true; any other
 * message leaves the action untouched and returns false.
 */
package com.aliyun.odps.sqltask.operation;

import com.aliyun.odps.sqltask.contract.JobPlan;
import com.aliyun.odps.sqltask.contract.TaskStatus;
import com.aliyun.odps.sqltask.operation.action.SqlAction;

public class FuxiResultUtil {

  private static final String FUXI_PREEMPTION_MESSAGE = "App number exceed limit and app failed due to low priority";

  public static boolean convertToSqlActionResult(String message, SqlAction action) {
    // This is a substring test, so the text can appear anywhere in a longer message.
    if (message.contains(FUXI_PREEMPTION_MESSAGE)) {
      action.taskStatus = TaskStatus.NeedReRunForFuxiPreemption;
      action.setStatus(JobPlan.SqlActionStates.FAILED);

      return true;
    }

    return false;
  }

}
