/*
 * Provides a default depth-first walk over a SQL action tree that subclasses can override one
 * action type at a time. Each visit overload just scans the node's children. scan(SqlAction) goes
 * back through accept so that a matching overload runs, and scan(List) folds the children's
 * results with reduce. A subclass that overrides an overload calls super to keep descending.
 */
package com.aliyun.odps.sqltask.operation;

import com.aliyun.odps.sqltask.operation.action.AnalyzePersistAction;
import com.aliyun.odps.sqltask.operation.action.DdlAction;
import com.aliyun.odps.sqltask.operation.action.FreeRideStatsAction;
import com.aliyun.odps.sqltask.operation.action.FuxiAction;
import com.aliyun.odps.sqltask.operation.action.MergeAction;
import com.aliyun.odps.sqltask.operation.action.PlanAction;
import com.aliyun.odps.sqltask.operation.action.PureDdlAction;
import com.aliyun.odps.sqltask.operation.action.SelectAction;
import com.aliyun.odps.sqltask.operation.action.SqlAction;

import java.util.List;

public class SqlActionScanner<R, P> implements SqlActionVisitor<R, P> {

    @Override
    public R visit(SqlAction sqlAction, P p) {
        return scan(sqlAction.getChildren(), p);
    }

    @Override
    public R visit(DdlAction ddlAction, P p) {
        return scan(ddlAction.getChildren(), p);
    }

    @Override
    public R visit(MergeAction mergeAction, P p) {
        return scan(mergeAction.getChildren(), p);
    }

    @Override
    public R visit(FuxiAction fuxiAction, P p) {
        return scan(fuxiAction.getChildren(), p);
    }

    @Override
    public R visit(PlanAction planAction, P p) {
        return scan(planAction.getChildren(), p);
    }

    @Override
    public R visit(SelectAction selectAction, P p) {
        return scan(selectAction.getChildren(), p);
    }

    @Override
    public R visit(FreeRideStatsAction freeRideStatsAction, P p) {
        return scan(freeRideStatsAction.getChildren(), p);
    }

    @Override
    public R visit(PureDdlAction pureDdlAction, P p) {
        return scan(pureDdlAction.getChildren(), p);
    }

    @Override
    public R visit(AnalyzePersistAction analyzePersistAction, P p) {
        return scan(analyzePersistAction.getChildren(), p);
    }

    public R scan(SqlAction action, P p) {
        // A null action yields null without visiting anything.
        return action == null ? null : action.accept(this, p);
    }

    /**
     * A null or empty list yields null. The first child's result seeds the fold, and each later
     * child goes through scanAndReduce with its new result as r1 and the running value as r2.
     */
    public R scan(List<SqlAction> actions, P p) {
        R r = null;

        if (actions != null) {
            boolean first = true;
            for (SqlAction child : actions) {
                r = first ? scan(child, p) : scanAndReduce(child, p, r);
                first = false;
            }
        }
        return r;
    }

    protected R scanAndReduce(SqlAction action, P p, R r) {
        return reduce(scan(action, p), r);
    }

    /**
     * By default keeps the newer result, so for children [a, b, c] the list scan returns scan(c);
     * override to combine results instead.
     */
    public R reduce(R r1, R r2) {
        return r1;
    }
}
