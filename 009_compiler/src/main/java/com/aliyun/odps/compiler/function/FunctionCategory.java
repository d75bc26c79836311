package com.aliyun.odps.compiler.function;

/**
 * Kind of a SQL function.
 */
public enum FunctionCategory {
  /**
   * Built-in Java aggregations report AGGREGATOR.
   */
  SCALAR, AGGREGATOR, WINDOW, TABLE_VALUED, USER_DEFINED_FUNCTION, USER_DEFINED_JOIN, NOT_LOADED
}
