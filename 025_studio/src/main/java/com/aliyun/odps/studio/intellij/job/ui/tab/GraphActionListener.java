/*
 * Declares the calls a job graph view makes to fetch graph names, graph JSON and per-node
 * progress, each returned as a string.
 */
package com.aliyun.odps.studio.intellij.job.ui.tab;

public interface GraphActionListener {
    String getGraphProgress(String currentMs, String graphId, String nodeId);

    String getOperationGraph(String jobId, String fuxiTaskId);

    String getFuxiTaskGraph(String jobId);

    String getFuxiJobGraph();

    String getGraphNames();
}
