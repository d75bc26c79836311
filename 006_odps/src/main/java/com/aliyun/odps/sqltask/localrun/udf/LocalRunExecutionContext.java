package com.aliyun.odps.sqltask.localrun.udf;

import com.aliyun.odps.udf.ExecutionContext;

/**
 * Context handed to a user function's setup() in a local run: the project the function belongs to.
 */
public class LocalRunExecutionContext extends ExecutionContext {

  /**
   * The project name is passed up unchanged; nothing else is set.
   */
  public LocalRunExecutionContext(String project) {
    super(project);
  }
}
