package com.aliyun.odps.sqltask;

import com.aliyun.odps.compiler.ExecutionPlan;
import com.aliyun.odps.sqltask.contract.SqlTaskModules;

import java.util.List;
import java.util.Map;

/**
 * SqlTaskListener will be called by SqlTaskDriver in various stages
 */
public interface SqlTaskListener {
    /**
     * This method will be called when a physical plan is generated
     * @param taskId id of current task
     * @param executionPlan contains all tasks and their dependency
     */
    default void onPhysicalPlanGenerated(int taskId, ExecutionPlan executionPlan) {}

    /**
     * This method will be called when DDL plans are generated
     *
     * @param taskId id of current task
     * @param ddls generated DDL plans
     */
    default void onDdlPlanGenerated(int taskId, List<PotProtoHelper.DDLPlan> ddls) {}

    /**
     * This method will be called when the compile settings are generated
     * @param finalSettings final generated compilation settings that will be passed to compiler
     * @param module module/component that generated the current settings
     */
    default void onSettingGenerated(Map<String, String> finalSettings, SqlTaskModules module) {}
}
