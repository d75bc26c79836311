/*
 * Abstract base holding a task's success flag, summary, select output, warnings and errors.
 */
package com.aliyun.odps.sqltask.contract;

import java.util.List;

public abstract class SqlTaskResponse {
  public boolean isSuccess;
  public String summary;
  public String selectResult;
  public List<String> warnings;
  public List<String> errors;
}
