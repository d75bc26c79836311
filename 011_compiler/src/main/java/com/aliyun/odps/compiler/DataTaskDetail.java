package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerStatementTraits;
import com.aliyun.odps.compiler.meta.Resource;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * What a compiled data task touches, for the caller that runs it: the tables it reads and writes,
 * the views, functions and resources it uses, the signatures of its functions, the schemas of its
 * tables, and traits of its statements.
 */
public class DataTaskDetail {

  /**
   * Arrays start empty rather than null, so callers can iterate them unchecked. otherTables and
   * the strings stay null until set.
   */
  public TableInfo[] inputTables = new TableInfo[0];
  public TableInfo[] outputTables = new TableInfo[0];
  public ViewInfo[] views = new ViewInfo[0];
  public FunctionInfo[] functions = new FunctionInfo[0];
  public Resource[] resources = new Resource[0];
  public Map<String, List<TableInfo>> otherTables;
  String functionSigs;
  String tableSchemas;
  String flightingInfo;
  public boolean hasUdt;
  public boolean descOnly;
  /**
   * Package-private fields, set within the package and read through the getters.
   */
  CompilerStatementTraits statementTraits;

  public TableInfo[] getInputTables() {
    return inputTables;
  }

  public TableInfo[] getOutputTables() {
    return outputTables;
  }

  public ViewInfo[] getViews() {
    return views;
  }

  public FunctionInfo[] getFunctions() {
    return functions;
  }

  public String getFlightingInfo() {
    return flightingInfo;
  }

  public CompilerStatementTraits getStatementTraits() {
    return statementTraits;
  }

  @Override
  public String toString() {
    // Lists only tables, views, functions and resources, leaving out signatures, schemas and
    // traits.
    return "inputs=" + Arrays.toString(inputTables) + ", outputs=" + Arrays.toString(outputTables)
        + ", views=" + Arrays.toString(views) + ", functions=" + Arrays.toString(functions)
        + ", resources=" + Arrays.toString(resources);
  }
}
