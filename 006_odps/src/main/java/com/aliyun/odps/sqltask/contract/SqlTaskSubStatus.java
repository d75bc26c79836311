/*
 * Numeric sub-status codes for the SQL task, 1210 through 1270 in steps of 10, one per stage from
 * initializing to finishing.
 */
package com.aliyun.odps.sqltask.contract;

public class SqlTaskSubStatus {
  // substatus codes for sqltask
  public static final long kSQLTaskInitializing = 1210L;
  public static final long kSQLTaskCompiling = 1220L;
  public static final long kSQLTaskOptimizing = 1230L;
  public static final long kSQLTaskPlanning = 1240L;
  public static final long kSQLTaskFuxiJobRunning = 1250L;
  public static final long kSQLTaskMetaUpdating = 1260L;
  public static final long kSQLTaskFinishing = 1270L;
}
