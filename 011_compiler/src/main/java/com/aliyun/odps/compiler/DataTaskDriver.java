/*
 * Drives data tasks: exposes the data task, reports pending work, takes leaf tasks and records
 * each finished task's value by id.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerComponent;

import java.util.List;

public interface DataTaskDriver extends CompilerComponent {
    OdpsDataTask getDataTask();
    boolean hasPendingTasks();
    List<DataTask> pruneLeafTasks();
    void finishTask(String id, Object value);
}
