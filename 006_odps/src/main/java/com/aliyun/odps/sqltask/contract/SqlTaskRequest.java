/*
 * Carries one SQL task's query text, operation type, run flags and key-value settings as public
 * fields.
 */
package com.aliyun.odps.sqltask.contract;

import java.util.Map;

public class SqlTaskRequest {
  public OperationType operationType;
  public String query;
  public boolean isCostEstimation;
  public boolean isExplain;
  public boolean localRun;
  public boolean needMetering;
  public Map<String, String> settings;
}
