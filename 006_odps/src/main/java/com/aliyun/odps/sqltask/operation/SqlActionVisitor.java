/*
 * Defines the double-dispatch contract for walking SQL actions: one visit overload per action
 * type, each returning R and receiving a caller-supplied P. Implementations are entered through an
 * action's accept method, and every implementation must supply all nine overloads.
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

public interface SqlActionVisitor<R, P> {

    R visit(SqlAction sqlAction, P p);

    R visit(DdlAction ddlAction, P p);

    R visit(MergeAction mergeAction, P p);

    R visit(FuxiAction fuxiAction, P p);

    R visit(PlanAction planAction, P p);

    R visit(SelectAction selectAction, P p);

    R visit(FreeRideStatsAction freeRideStatsAction, P p);

    R visit(PureDdlAction pureDdlAction, P p);

    R visit(AnalyzePersistAction analyzePersistAction, P p);
}
