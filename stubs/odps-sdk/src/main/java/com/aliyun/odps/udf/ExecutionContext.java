/*
 * Stand-in for the service SDK's function execution context, handed to setup(); the local host
 * passes one naming the project the function runs in.
 */
package com.aliyun.odps.udf;

public class ExecutionContext {

  private final String project;

  public ExecutionContext() {
    this(null);
  }

  public ExecutionContext(String project) {
    this.project = project;
  }

  public String getProject() {
    return project;
  }
}
