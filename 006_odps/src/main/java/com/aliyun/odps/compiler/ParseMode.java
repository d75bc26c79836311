package com.aliyun.odps.compiler;

/**
 * How a statement was asked for: run it, or explain its plan (plain, extended or formatted).
 */
public enum ParseMode {
  /**
   * The three EXPLAIN modes only ask for the plan; NORMAL runs the statement.
   */
  NORMAL,
  EXPLAIN,
  EXPLAIN_EXTENDED,
  EXPLAIN_FORMATTED
}
