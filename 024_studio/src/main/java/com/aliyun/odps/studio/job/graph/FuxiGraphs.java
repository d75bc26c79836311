/*
 * Turns the jobs of a JobGraphDataModel into DAG data, one graph per job, and builds all of them
 * eagerly in the constructor. For each job, every task with an id becomes a node, linked by edges
 * to table nodes for its valid inputs and outputs. Tasks are then joined by dependency edges that
 * carry IO data chosen from in-degree and out-degree. Graphs whose id is blank are logged and left
 * out of getJobGraphDataList.
 */
package com.aliyun.odps.studio.job.graph;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.job.graph.model.Edge;
import com.aliyun.odps.studio.job.graph.model.FuxiTaskNode;
import com.aliyun.odps.studio.job.graph.model.IOEntity;
import com.aliyun.odps.studio.job.graph.model.InputOutputTable;
import com.aliyun.odps.studio.job.graph.model.JobGraphData;
import com.aliyun.odps.studio.job.graph.model.JobGraphDataModel;
import com.aliyun.odps.studio.job.graph.model.Node;
import com.aliyun.odps.studio.job.graph.model.NodeType;
import com.aliyun.odps.studio.job.graph.model.RunningJobGraphDataModel;
import com.aliyun.odps.studio.job.info.FuxiJob;
import com.aliyun.odps.studio.job.info.FuxiTask;
import com.aliyun.odps.studio.job.info.IOInfo;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 构建 DAG 数据的类
 */

public class FuxiGraphs {

    /**
     * MessageFormat choice pattern: 0 gives "no row", 1 gives " 1 row" with a leading space, and
     * any larger count gives the number plus " rows", such as 1500 giving "1,500 rows" in an
     * English locale.
     */
    protected static final String RECORD_PATTERN = "{0, choice, 0#no row|1# 1 row|1<{0, number} rows}";

    private List<FuxiJob> jobs;
    private JobGraphDataModel jobGraphDataModel;
    private List<JobGraphData.FuxiJobGraphData> jobGraphDataList = Lists.newArrayList();

    /**
     * The model must already hold its jobs, since drawGraphs runs here and reads them once.
     */
    public FuxiGraphs(JobGraphDataModel jobGraphDataModel) {
        this.jobGraphDataModel = jobGraphDataModel;
        jobs = jobGraphDataModel.getFuxiJobs();
        drawGraphs();
    }

    // 为每个 FuxiJob 构建 DAG 数据
    private void drawGraphs() {
        // The loop index i becomes the graph id when the model is not a RunningJobGraphDataModel,
        // so graphs of the third job get id "2".
        for (int i = 0; i < jobs.size(); i++) {
            FuxiJob fuxiJob = jobs.get(i);
            JobGraphData.FuxiJobGraphData jobGraphData = createFuxiGraph(fuxiJob, Integer.toString(i));
            if (jobGraphData != null) {
                jobGraphDataList.add(jobGraphData);
            }
        }
    }

    /*
     * 运行中的作业以 FuxiJobId 作为 grapId，否则使用传入的 index
     * */
    public JobGraphData.FuxiJobGraphData createFuxiGraph(FuxiJob fuxiJob, String index) {
        // A running job with a blank FuxiJobId yields no graph. The warning names the job.
        String grapId = (jobGraphDataModel instanceof RunningJobGraphDataModel) ? fuxiJob.getFuxiJobId() : index;
        if (StringUtil.isBlank(grapId)) {
            StudioManager.getInstance().getStudioLogger().warn(FuxiGraphs.class, StudioBundle.msg(
                    "compileResultView.job.graph.createFuxiGraph.error", fuxiJob.getName()));
            return null;
        }
        // nodeIdMap is keyed by FuxiTaskNode id and is used to resolve dependencies. Node and edge
        // endpoints use the task name instead.
        Map<String, FuxiTaskNode> nodeIdMap = new HashMap<>();
        List<Node> nodes = new ArrayList<>();
        List<Edge> edges = new ArrayList<>();

        for (FuxiTask fuxiTask : fuxiJob.getTasks()) {
            FuxiTaskNode node = new FuxiTaskNode(fuxiTask);
            // A task whose node has a null id gets no node, no table edges and no dependency
            // edges.
            if (null != node.getId()) {
                nodeIdMap.put(node.getId(), node);
                nodes.add(new Node(node.getTaskName(), jobGraphDataModel.getValue(grapId, fuxiTask.getName()),
                        jobGraphDataModel.getType(grapId, fuxiTask.getName()), null));

                // 构造 input 节点和 edge
                for (IOInfo inputIOInfo : jobGraphDataModel.getIOInfoByTaskName(true, grapId, fuxiTask.getName())) {
                    InputOutputTable inputTable = new InputOutputTable(true, inputIOInfo);
                    if (!inputTable.isValid()) {
                        continue;
                    }
                    // Input edges point from the table to the task, and output edges point from
                    // the task to the table. Edge ids are the table id, "_", and the task name.
                    nodes.add(new Node(inputTable.id, inputTable, NodeType.ODPS_TABLE, null));
                    edges.add(new Edge(inputTable.id + "_" + node.getTaskName(), inputTable.id, node.getTaskName(),
                            new IOEntity(inputIOInfo)));
                }

                // 构造 output 节点和 edge
                for (IOInfo outputIOInfo : jobGraphDataModel.getIOInfoByTaskName(false, grapId, fuxiTask.getName())) {
                    InputOutputTable outputTable = new InputOutputTable(false, outputIOInfo);
                    if (!outputTable.isValid()) {
                        continue;
                    }
                    nodes.add(new Node(outputTable.id, outputTable, NodeType.ODPS_TABLE, null));
                    edges.add(new Edge(outputTable.id + "_" + node.getTaskName(), node.getTaskName(), outputTable.id,
                            new IOEntity(outputIOInfo)));
                }
            }
        }

        // 构造节点间的连接关系
        for (String id : nodeIdMap.keySet()) {
            FuxiTaskNode childTaskNode = nodeIdMap.get(id);
            for (String parentId : childTaskNode.getDepends()) {
                FuxiTaskNode parentTaskNode = nodeIdMap.get(parentId);
                // Dependencies on tasks outside this job's map, or on tasks skipped for a null id,
                // are dropped.
                if (parentTaskNode == null) {
                    continue;
                }
                IOEntity ioEntity = null;
                // 子节点的入度为 1，使用子节点的输入
                if (childTaskNode.getTaskInDegree() == 1) {
                    ioEntity = jobGraphDataModel.getTaskInputIOEntity(grapId, childTaskNode.getFuxiTask().getName());
                }

                // 子节点入度不为 1，但母节点的出度为 1，使用母节点的输出
                else if (parentTaskNode.getTaskOutDegree(nodeIdMap) == 1) {
                    ioEntity = jobGraphDataModel.getTaskOutputIOEntity(grapId, parentTaskNode.getFuxiTask().getName());
                }

                // The edge id is "parent_child", built from task names, with '_' added as a char
                // to the String.
                edges.add(new Edge(parentTaskNode.getTaskName() + '_'
                        + childTaskNode.getTaskName(), parentTaskNode.getTaskName(), childTaskNode.getTaskName(),
                        ioEntity));
            }
        }

        // The graph is built from the id and job name, then given the collected nodes and edges.
        JobGraphData.FuxiJobGraphData jobGraphData = new JobGraphData.FuxiJobGraphData(grapId, fuxiJob.getName());
        jobGraphData.setNodes(nodes);
        jobGraphData.setEdges(edges);
        return jobGraphData;
    }


    public List<JobGraphData.FuxiJobGraphData> getJobGraphDataList() {
        return jobGraphDataList;
    }
}
