/*
 * Pairs the root of an action tree with the executor context it runs under; both package-visible
 * fields are set only by the constructor.
 */
package com.aliyun.odps.sqltask.operation;

import com.aliyun.odps.sqltask.operation.action.SqlAction;

public class SqlActionPlan {
    SqlAction root;
    SqlActionExecutorContext sqlActionExecutorContext;

    public SqlActionPlan(SqlAction root, SqlActionExecutorContext sqlActionExecutorContext) {
        this.root = root;
        this.sqlActionExecutorContext = sqlActionExecutorContext;
    }
}
