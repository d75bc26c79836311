/*
 * Enumerates the kinds of operation a SQL task can be classified as.
 */
package com.aliyun.odps.sqltask.contract;

public enum OperationType {
  UNKNOWN, DML, LOCAL_DML, DDL, SYNC_DDL, SYNC_DDL_ON_WORKER, ASYNC_DDL_V1, EXSTORE, EXPLAIN, LINEAGE, DRY_RUN, COST_ESTIMATION,
  CREATE_VIEW, COUNT_TABLE, TEMPORARY_OUTPUT, STATISTIC;

}
