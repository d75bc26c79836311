/*
 * Propagates a failure or cancellation up a tree of SQL actions. Every visit overload funnels into
 * scan, which walks the action's children depth-first through hasFailedAction. The walk calls scan
 * directly rather than accept, so the overloads are not re-entered. Each child is scanned before
 * its own status is checked, so a failure deep in the tree climbs one level per return until it
 * reaches the action that started the scan.
 */
package com.aliyun.odps.sqltask.operation;

import com.aliyun.odps.sqltask.contract.JobPlan;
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

public class SqlActionFailedStatusScanner implements SqlActionVisitor<Void, Void> {

    @Override
    public Void visit(SqlAction sqlAction, Void aVoid) {
        return scan(sqlAction, aVoid);
    }

    @Override
    public Void visit(DdlAction ddlAction, Void aVoid) {
        return scan(ddlAction, aVoid);
    }

    @Override
    public Void visit(MergeAction mergeAction, Void aVoid) {
        return scan(mergeAction, aVoid);
    }

    @Override
    public Void visit(FuxiAction fuxiAction, Void aVoid) {
        return scan(fuxiAction, aVoid);
    }

    @Override
    public Void visit(PlanAction planAction, Void aVoid) {
        return scan(planAction, aVoid);
    }

    @Override
    public Void visit(SelectAction selectAction, Void aVoid) {
        return scan(selectAction, aVoid);
    }

    @Override
    public Void visit(FreeRideStatsAction freeRideStatsAction, Void aVoid) {
        return scan(freeRideStatsAction, aVoid);
    }

    @Override
    public Void visit(PureDdlAction pureDdlAction, Void aVoid) {
        return scan(pureDdlAction, aVoid);
    }

    @Override
    public Void visit(AnalyzePersistAction analyzePersistAction, Void aVoid) {
        return scan(analyzePersistAction, aVoid);
    }
    
    /**
     * Returns the passed-through argument unchanged; the outcome lives only in the status fields
     * written onto sqlAction and its descendants.
     */
    public Void scan(SqlAction sqlAction, Void aVoid) {
        hasFailedAction(sqlAction, sqlAction.getChildren());
        return aVoid;
    }

    /**
     * Stops at the first child whose status, after its own subtree is scanned, is FAILED or
     * JOB_CANCELLED, and copies that child's result, status and taskStatus onto parent. For
     * children [ok, failed, cancelled], parent takes the failed child's fields and the third child
     * is never scanned. The boolean return is ignored by scan.
     */
    private boolean hasFailedAction(SqlAction parent, List<SqlAction> actions) {
        for (SqlAction action: actions) {
            scan(action, null);
            if (action.getStatus() == JobPlan.SqlActionStates.FAILED || action.getStatus() == JobPlan.SqlActionStates.JOB_CANCELLED) {
                parent.result = action.result;
                parent.setStatus(action.getStatus());
                parent.taskStatus = action.taskStatus;
                return true;
            }
        }
        return false;
    }
}
