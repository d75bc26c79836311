package com.aliyun.odps.sqltask.task;

import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.SqlTaskRequest;

/**
 * Picks the kind of task for a request: a cost estimate or an explain first, then by the
 * statement's operation type; every other statement runs as DML.
 */
public class TaskFactory {

  public static SqlTaskBase createSqltaskTask(SqlTaskRequest request, Context context) {
    // Flags are checked before the operation type, so a request flagged for both cost and explain
    // runs as a cost task.
    if (request.isCostEstimation) {
      return new CostTask();
    }
    if (request.isExplain) {
      return new ExplainTask();
    }
    // A switch on a null enum throws, so a missing type runs as DML here.
    if (request.operationType == null) {
      return new DMLTask();
    }
    switch (request.operationType) {
      case DDL:
      case SYNC_DDL:
      case SYNC_DDL_ON_WORKER:
      case ASYNC_DDL_V1:
      case CREATE_VIEW:
        return new DDLTask();
      case EXSTORE:
        return new ExstoreTask();
      case COUNT_TABLE:
        return new CountTask();
      // Cost and explain tasks are reached either by flag or by type.
      case COST_ESTIMATION:
        return new CostTask();
      case EXPLAIN:
        return new ExplainTask();
      default:
        return new DMLTask();
    }
  }
}
