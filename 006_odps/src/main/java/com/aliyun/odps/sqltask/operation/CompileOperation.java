/*
 * Compiles one SQL request. It builds a compiler wrapper from the final settings of the shared
 * Context, parses the query, and returns the parse response in a CompileResult that also holds the
 * request it came from.
 */
package com.aliyun.odps.sqltask.operation;

import com.aliyun.odps.sqltask.OdpsCompilerWrapper;
import com.aliyun.odps.sqltask.SettingsManager;
import com.aliyun.odps.sqltask.contract.CompileResult;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.OperationType;
import com.aliyun.odps.sqltask.contract.SqlTaskRequest;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;

public class CompileOperation implements Operation {
  private final SqlTaskRequest request;

  private Logger logger = SqlTaskLogger.getLogger();

  public CompileOperation(SqlTaskRequest request) {
    this.request = request;
  }

  public CompileResult execute() {
    logger.logInfo("INFO", "Calling compiler2.0");

    SettingsManager settingsManager = Context.getInstance().getSettingsManager();
    OdpsCompilerWrapper compiler = new OdpsCompilerWrapper(settingsManager.getFinalSettings());

    // TODO fastMode可以放进request？
    boolean fastMode = request.operationType == OperationType.SYNC_DDL_ON_WORKER
        || request.operationType == OperationType.SYNC_DDL
        || request.operationType == OperationType.DDL
        || request.operationType == OperationType.ASYNC_DDL_V1;
    // The cost-estimation and local-run flags of the request are passed to the parser unchanged.
    OdpsCompilerWrapper.ParseResponse parseResponse = compiler.parse(
        request.query, request.isCostEstimation, fastMode, request.localRun);

    CompileResult compileResult = new CompileResult(parseResponse);
    // The result keeps the request it was compiled from, so both travel together as one object.
    compileResult.sqlTaskRequest = request;

    logger.info("INFO", "Physical Plan end");
    return compileResult;
  }
}
