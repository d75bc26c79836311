/*
 * Supplies what the graph builders query: the job list, task values, node types, per-task table IO
 * and IO entities, and overall status. It also reports whether the task is SQLRT, which
 * JobGraphParser uses to skip its plan-count check.
 */
package com.aliyun.odps.studio.job.graph.model;

import com.aliyun.odps.studio.job.info.FuxiJob;
import com.aliyun.odps.studio.job.info.IOInfo;

import java.util.List;
import java.util.Map;

public interface JobGraphDataModel {
    Object getValue(String taskName, String key);

    NodeType getType(String jobName, String nodeName);

    String getStatus();

    List<FuxiJob> getFuxiJobs();

    List<IOInfo> getIOInfoByTaskName(boolean isInput, String jobName, String taskName);

    Map<String, IOEntity> getOperationIOEntities(String fuxiJobName, String outDegreeNodeName, boolean isInput);

    IOEntity getTaskInputIOEntity(String fuxiJodbName, String taskName);

    IOEntity getTaskOutputIOEntity(String fuxiJodbName, String taskName);

    boolean isSQLRTTask();
}
