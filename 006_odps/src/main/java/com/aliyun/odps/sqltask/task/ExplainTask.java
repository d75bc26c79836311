/*
 * Compiles a query without submitting a job and returns its explain text. In planning-only mode it
 * returns the compiled plan as JSON tagged EXPLAIN instead.
 */
package com.aliyun.odps.sqltask.task;

import com.aliyun.odps.sqltask.contract.CompileResult;
import com.aliyun.odps.sqltask.contract.QueryResult;
import com.aliyun.odps.sqltask.contract.SqlTaskRequest;

public class ExplainTask extends SqlTaskBase {
  @Override
  public boolean needSubmitJob() {
    return false;
  }

  @Override
  public void handleInternal(SqlTaskRequest request) {
    createScratchDir();

    dumpTaskInfoJson();

    CompileResult plan = compile(request);
    // Both outputs come after the scratch dir and task info dump, and only the response format
    // differs.
    if (context.getSettingsManager().isPlanningOnly()) {
      SQLPlanRespsone sqlPlanRespsone = SQLPlanRespsone.fromDetail(plan.detail);
      sqlPlanRespsone.sqlType = "EXPLAIN";
      result = new QueryResult(sqlPlanRespsone.toJson(), QueryResult.EQueryStatus.QUERY_SQLPLAN);
      return;
    }
    result = new QueryResult(plan.explainInfo, QueryResult.EQueryStatus.QUERY_EXPLAIN);
  }

  @Override
  public QueryResult getQueryResult() {
    return result;
  }

  @Override
  public String getTaskType() {
    return "EXPLAIN";
  }
}
