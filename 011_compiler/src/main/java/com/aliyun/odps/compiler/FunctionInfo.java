package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.meta.Function;

/**
 * A user-defined function a task calls, by project and name; equal when both are.
 */
public class FunctionInfo {

  private final String project;
  private final String name;
  boolean isCreatedInCurrentScript;

  public FunctionInfo(Function function) {
    this.project = function.getProject();
    this.name = function.getName();
  }

  public String getProject() {
    return project;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FunctionInfo && project.equals(((FunctionInfo) o).project)
        && name.equals(((FunctionInfo) o).name);
  }

  @Override
  public int hashCode() {
    return project.hashCode() * 31 + name.hashCode();
  }

  @Override
  public String toString() {
    return project + ":" + name;
  }
}
