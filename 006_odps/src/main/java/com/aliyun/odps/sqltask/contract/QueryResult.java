/*
 * Carries a SQL task's outcome: result or error text, a query status, the component blamed for a
 * failure, a numeric task status, and the temporary locations collected so far. Every public
 * constructor funnels into the private four-argument one, which fills the defaults. A lone message
 * means QUERY_FAIL, a missing source means UNKNOWN, and a missing task status means UnKnowned.
 * Building one reads the shared context, so that context must be set up first.
 */
package com.aliyun.odps.sqltask.contract;

import java.util.Set;

public class QueryResult {

  public enum EQueryStatus {
    QUERY_FAIL,
    QUERY_SUCCESS,
    QUERY_CANCEL,
    QUERY_DDL,
    QUERY_SHOW_TABLES,
    QUERY_SHOW_STATISTIC,
    QUERY_DESC_TABLE,
    QUERY_COUNT,
    QUERY_SELECT,
    QUERY_SQLPLAN,
    QUERY_EXPLAIN,
    QUERY_LINEAGE,
    QUERY_NEEDRERUN,
    QUERY_SQLCOST,
    QUERY_LOCKS_TABLE,
    QUERY_NEEDRERUN_2,
    QUERY_NEEDRERUN_FOR_DATA,
    QUERY_NEEDRERUN_FOR_MAJOR_VERSION,
    QUERY_PRIVILEGE,
    QUERY_UNKNOWN,
    QUERY_DESC_VARIABLE,
    QUERY_FALLBACK
  }

  /**
   * Never null after construction: a null result becomes an empty string, or "Empty ErrorMsg" when
   * it comes through the failure constructors.
   */
  public String queryResult;
  /**
   * Holds the enum's int code, e.g. 13 for UnKnowned, not the enum itself.
   */
  public int taskStatus;
  public QueryResult.EQueryStatus queryStatus;
  public SqlTaskModules errorSource;
  /**
   * Holds the context's set as it stands when this result is built, and stays null if nothing was
   * added yet.
   */
  public Set<String> tempDirectoryForRecycle;

  public Set<String> externalTemporaryData;

  public QueryResult(String result) {
    this(result, SqlTaskModules.UNKNOWN);
  }

  public QueryResult(String queryResult, SqlTaskModules stage) {
    this(queryResult == null ? "Empty ErrorMsg" : queryResult, EQueryStatus.QUERY_FAIL, stage);
  }

  public QueryResult(String result, EQueryStatus status) {
    this(result, status, SqlTaskModules.UNKNOWN);
  }

  public QueryResult(String result, QueryResult.EQueryStatus status, String stage) {
    this(result, status, SqlTaskModules.UNKNOWN);
  }

  public QueryResult(String result, QueryResult.EQueryStatus status,
                     SqlTaskModules stage) {
    this(result, status, TaskStatus.UnKnowned, stage);
  }

  public QueryResult(String result, TaskStatus status, String errorMessage, SqlTaskModules stage) {
    this(result, EQueryStatus.QUERY_UNKNOWN, status, stage);
  }

  private QueryResult(String result, QueryResult.EQueryStatus status, TaskStatus taskStatus,
                      SqlTaskModules errorSource) {
    this.queryResult = result == null ? "" : result;
    this.queryStatus = status;
    this.errorSource = errorSource;
    tempDirectoryForRecycle = Context.getInstance().getSqlTaskContext().getTempDirectoryForRecycle();
    externalTemporaryData = Context.getInstance().getSqlTaskContext().getExternalTemporaryData();
    this.taskStatus = taskStatus.value();
  }

  /**
   * Yields QUERY_CANCEL with source UNKNOWN and task status UnKnowned, through the two-argument
   * constructor.
   */
  public static QueryResult createCancelResult() {
    return new QueryResult("Job is cancelled.", EQueryStatus.QUERY_CANCEL);
  }

}
