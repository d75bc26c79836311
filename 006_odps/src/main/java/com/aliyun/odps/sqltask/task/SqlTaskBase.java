package com.aliyun.odps.sqltask.task;

import com.aliyun.odps.compiler.util.IOUtil;
import com.aliyun.odps.sqltask.OdpsCompilerWrapper;
import com.aliyun.odps.sqltask.cache.ThreadLocalCache;
import com.aliyun.odps.sqltask.contract.CompileResult;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.QueryResult;
import com.aliyun.odps.sqltask.contract.SqlTaskRequest;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.odps.sqltask.operation.JobPlanOperation;

import java.io.File;
import java.io.IOException;

/**
 * One kind of SQL task (DML, DDL, explain, cost, count, exstore), made by TaskFactory for a request
 * and run by SqlTaskDriver: handle() runs the kind's handleInternal(), which compiles the query with
 * compile() and takes the steps of its kind, and getQueryResult() gives what it returns.
 */
public abstract class SqlTaskBase {
  protected Context context;
  protected Logger logger;
  protected TaskEnvironmentHelper helper;
  protected QueryResult result;

  /**
   * Every task is bound to the process-wide Context as it is when the task is made. The helper
   * shares this context and logger.
   */
  protected SqlTaskBase() {
    context = Context.getInstance();
    logger = SqlTaskLogger.getLogger();
    helper = new TaskEnvironmentHelper(context, logger);
  }

  /** Whether the task runs jobs, as against answering at compile time. */
  public abstract boolean needSubmitJob();

  public abstract void handleInternal(SqlTaskRequest request);

  public abstract QueryResult getQueryResult();

  public abstract String getTaskType();

  public void handle(SqlTaskRequest request) {
    logger.logInfo("%s task handles query of %s", getTaskType(), request.operationType);
    handleInternal(request);
  }

  public void createScratchDir() {
    helper.createScratchDir();
  }

  /** Keeps the task info the task was started with in the scratch dir, for playback. */
  public void dumpTaskInfoJson() {
    String taskInfoJson = context.getTaskInfoJson();
    // Without task info, nothing is written.
    if (taskInfoJson == null) {
      return;
    }
    try {
      IOUtil.writeFullText(new File(context.getScratchDir(), "task_info.json"), taskInfoJson);
    } catch (IOException e) {
      logger.logWarning("Failed to write task_info.json to scratch dir.");
    }
  }

  /** Meta read for an earlier task on this thread is not reused by this one. */
  public void initCacheHeuristic() {
    // Drops every entry in this thread's cache, not only this task's, so it belongs before the
    // task's first meta read.
    ThreadLocalCache.getInstance().invalidateAll();
  }

  /**
   * Compiles the request's query with the task's final settings (a cost estimate when asked). A
   * query the compiler rejects fails here with its errors, whatever the kind of task.
   */
  public CompileResult compile(SqlTaskRequest request) {
    // Settings already on the request take precedence. Only a request without them takes the
    // context's final settings, which are then kept on the request.
    if (request.settings == null) {
      request.settings = context.getSettingsManager().getFinalSettings();
    }
    OdpsCompilerWrapper compiler = new OdpsCompilerWrapper(request.settings);
    // A cost estimate takes only the cost path. localRun reaches only parse.
    OdpsCompilerWrapper.ParseResponse response = request.isCostEstimation
        ? compiler.cost(request.query)
        : compiler.parse(request.query, false, false, request.localRun);
    CompileResult compileResult = new CompileResult(response);
    compileResult.sqlTaskRequest = request;
    // Only errors are handled here, and they fail the task. A result with only warnings is
    // returned as is; its warnings wait for processCompilerResult.
    if (compileResult.errorWarningListerer != null && compileResult.errorWarningListerer.hasError) {
      compileResult.handleErrorsAndWarnings();
    }
    return compileResult;
  }

  /** Reports the compiler's warnings, and fails the task on its errors. */
  public static void processCompilerResult(Context context, CompileResult plan) {
    plan.handleErrorsAndWarnings();
  }

  /** Turns the compiled plan into job descriptions, runs them and keeps their result. */
  public void genFuxiPlan(CompileResult plan) {
    // Replaces any earlier result of this task.
    result = new JobPlanOperation().execute(plan);
  }
}
