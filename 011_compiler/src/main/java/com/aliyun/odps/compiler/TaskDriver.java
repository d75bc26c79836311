/*
 * Schedules data tasks while executing: callers take runnable leaf tasks, report finished task ids
 * and check whether work is pending. It also exposes the compiler context, the root task and the
 * plan as bytes.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerComponent;
import com.aliyun.odps.compiler.compiler.CompilerContext;

import java.util.List;

/**
 * <任务调度器>
 **/
public interface TaskDriver extends CompilerComponent {
    /**
     * 任务执行阶段，查询可用的任务
     */
    List<? extends DataTask> pruneLeafTasks();

    /**
     * 任务执行阶段, 是否有任务待执行
     */
    boolean hasPendingTasks();

    /**
     * 任务执行阶段, 任务执行结果回传
     */
    void finishTasksWithResults(List<String> ids);

    /**
     * 返回CompilerContext
     */
    CompilerContext getCompilerContext();

    /**
     * 返回根节点
     */
    DataTask getRoot();

    byte[] plan2ByteArray();
}
