/*
 * Kinds of node that JobGraphDataModel.getType reports for graph nodes.
 */
package com.aliyun.odps.studio.job.graph.model;

public enum NodeType {
    FUXI_TTASK,
    TASK_PROGRESS,
    ODPS_TABLE,
    OPERATION,
    FUXI_JOB,
    DDL_NODE
}
