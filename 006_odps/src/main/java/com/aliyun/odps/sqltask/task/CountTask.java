/*
 * Answers a COUNT query by compiling it and reading the row count of its single input table
 * through a fetcher, without submitting a job. In planning-only mode it returns the compiled plan
 * as JSON with sqlType COUNT instead of counting. The request's localRun flag chooses the
 * local-run fetcher or the regular one. Both fetchers get the compiled Pot plan data, a logger and
 * the target table.
 */
package com.aliyun.odps.sqltask.task;

import alsario.odps.pot.Pot;

import com.aliyun.odps.compiler.DataTaskDetail;
import com.aliyun.odps.compiler.PotExecutionPlan;
import com.aliyun.odps.compiler.TableInfo;
import com.aliyun.odps.sqltask.ThreadLocalStopWatch;
import com.aliyun.odps.sqltask.contract.CompileResult;
import com.aliyun.odps.sqltask.contract.QueryResult;
import com.aliyun.odps.sqltask.contract.SqlTaskRequest;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunTableCountFetcher;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.odps.sqltask.operation.TableCountFetcher;

public class CountTask extends SqlTaskBase {
  /**
   * Set only by handleInternal; null until it has run.
   */
  private QueryResult queryResult;

  @Override
  public boolean needSubmitJob() { return false; }

  @Override
  public void handleInternal(SqlTaskRequest request) {
    ThreadLocalStopWatch.start("CompilerAndOpt", context);
    CompileResult compileResult = compile(request);
    ThreadLocalStopWatch.stop("CompilerAndOpt", context);
    // The cast requires the root task's physical plan to be a PotExecutionPlan, and it runs before
    // the planning-only check.
    PotExecutionPlan physicalPlan =
            (PotExecutionPlan) compileResult.jobPlan.getRoot().getPhysicalPlan();
    // Planning-only returns the plan description and never builds a fetcher.
    if (context.getSettingsManager().isPlanningOnly()) {
      SQLPlanRespsone sqlPlanRespsone = SQLPlanRespsone.fromDetail(compileResult.detail);
      sqlPlanRespsone.sqlType = "COUNT";
      queryResult = new QueryResult(sqlPlanRespsone.toJson(),
              QueryResult.EQueryStatus.QUERY_SQLPLAN);
      return;
    }
    TableInfo targetTable = getTargetTable(compileResult.detail);
    TableCountFetcher fetcher = request.localRun
            ? new LocalRunTableCountFetcher(physicalPlan.getData(),
                    DependencyProvider.getDependencyFactory().getLogger(), targetTable)
            : new TableCountFetcher(physicalPlan.getData(),
                    SqlTaskLogger.getLogger(), targetTable);
    // The count is a long and is returned as its decimal string, so 42 rows gives "42".
    long tableCount = fetcher.getTableCount();
    queryResult = new QueryResult(String.valueOf(tableCount), QueryResult.EQueryStatus.QUERY_COUNT);
  }

  private TableInfo getTargetTable(DataTaskDetail cmd) {
    // Expects exactly one input table. The assert is checked only when assertions are enabled;
    // otherwise only the first entry is used.
    assert cmd.getInputTables() != null && cmd.getInputTables().length == 1;
    return cmd.getInputTables()[0];
  }

  @Override
  public QueryResult getQueryResult() { return queryResult; }

  @Override
  public String getTaskType() {
    return "COUNT";
  }
}
