package com.aliyun.odps.compiler;

import java.nio.charset.StandardCharsets;

/**
 * The physical plan of a statement whose result is known when it is compiled: the result text
 * stands for the plan.
 */
public class ExecutionResult implements ExecutionPlan {
  private final String name;
  private final String result;

  public ExecutionResult(String name, String result) {
    this.name = name;
    this.result = result;
  }

  public String getResult() {
    return result;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Always reported as DDL, whatever the statement was.
   */
  @Override
  public boolean isDdl() {
    return true;
  }

  /**
   * Both flags are ignored; the plan text is the result itself.
   */
  @Override
  public String explain(boolean extended, boolean hideSensitive) {
    return result;
  }

  @Override
  public void verify() {
  }

  @Override
  public byte[] toByteArray() {
    return result.getBytes(StandardCharsets.UTF_8);
  }
}
