/*
 * Holds an immutable snapshot of a function's catalog entry (project, name, owner, class path and
 * resources), copied from a meta Function when the object is built.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Resource;

/**
 * A user-defined function a task calls, by project and name; equal when both are.
 */
public class FunctionInfo {

  private final String project;
  private final String name;
  private final String owner;
  private final String classPath;
  private final Resource[] resources;
  /**
   * A public mutable flag the constructor never sets, so it starts false. It plays no part in
   * equals or hashCode.
   */
  public boolean isCreatedInCurrentScript;

  public FunctionInfo(Function function) {
    this.project = function.getProject();
    this.name = function.getName();
    this.owner = function.getOwner();
    this.classPath = function.getClassPath();
    // The resource list is copied into a new array here; later changes to the Function's list are
    // not seen.
    this.resources = function.getResources().toArray(new Resource[0]);
  }

  public String getProject() {
    return project;
  }

  public String getName() {
    return name;
  }

  public String getOwner() {
    return owner;
  }

  public String getClassPath() {
    return classPath;
  }

  public Resource[] getResources() {
    return resources;
  }

  @Override
  public boolean equals(Object o) {
    // Owner, class path and resources are ignored, so two entries with the same project and name
    // count as one in a set or map key.
    return o instanceof FunctionInfo && project.equals(((FunctionInfo) o).project)
        && name.equals(((FunctionInfo) o).name);
  }

  @Override
  public int hashCode() {
    // Combines the same two fields equals compares, which keeps equal objects hashing alike.
    return project.hashCode() * 31 + name.hashCode();
  }

  @Override
  public String toString() {
    return project + ":" + name;
  }
}
