/*
 * Names the task component a failure is attributed to; UNKNOWN is the default.
 */
package com.aliyun.odps.sqltask.contract;

public enum SqlTaskModules {
  UNKNOWN,
  COMPILER,
  OPTIMIZER,
  RUNTIME,
  SECURITY
}
