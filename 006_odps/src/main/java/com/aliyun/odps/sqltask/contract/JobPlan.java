/*
 * Holds a plan's root SqlAction and enumerates the states of a SQL action.
 */
package com.aliyun.odps.sqltask.contract;

import com.aliyun.odps.sqltask.operation.action.SqlAction;

public class JobPlan {
  public SqlAction rootAction;

  public enum SqlActionStates {
    SUCCESS,
    FAILED,
    DDL_READY_TO_SUBMIT,
    JOB_REGISTERED,
    ACTION_INIT,
    JOB_CANCELLED
  }
}
