/*
 * A plain record of a view whose fields are set directly within the package. The public getters
 * hand back the stored arrays themselves, so changes made through them reach this object.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.meta.Resource;

/**
 * A view a task reads, with what it reads in turn: tables, other views, functions and resources.
 */
public class ViewInfo {

  String project;
  String name;
  String owner;
  String[] columns;
  /**
   * Public and without a getter, unlike the other fields.
   */
  public boolean isCreatedInCurrentScript;
  TableInfo[] inputTables;
  TableInfo[] outputTables;
  ViewInfo[] viewReferenced;
  FunctionInfo[] functions;
  Resource[] resources;

  public String getProject() {
    return project;
  }

  public String getName() {
    return name;
  }

  public String getOwner() {
    return owner;
  }

  public String[] getColumns() {
    return columns;
  }

  public TableInfo[] getInputTables() {
    return inputTables;
  }

  public TableInfo[] getOutputTables() {
    return outputTables;
  }

  public FunctionInfo[] getFunctions() {
    return functions;
  }

  public ViewInfo[] getViewReferenced() {
    return viewReferenced;
  }

  public Resource[] getResources() {
    return resources;
  }

  @Override
  public String toString() {
    // Prints the view as project.name, for example p.v for view v in project p.
    return project + "." + name;
  }
}
