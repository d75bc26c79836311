/*
 * Builds the node and edge lists for a job's graph, choosing between two builders once, from the
 * constructor. With no jobs, genGraphData logs a warning and leaves both lists empty. With no
 * plans, or with more plans than jobs on a non-SQLRT task, it takes nodes from FuxiGraphs.
 * Otherwise PotGraphs supplies nodes and edges, and anything it throws falls back to FuxiGraphs.
 * Callers read the outcome through the two getters.
 */
package com.aliyun.odps.studio.job.graph;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.job.graph.model.Edge;
import com.aliyun.odps.studio.job.graph.model.JobGraphData.FuxiJobGraphData;
import com.aliyun.odps.studio.job.graph.model.JobGraphDataModel;
import com.aliyun.odps.studio.job.info.PlanData;
import com.google.common.collect.Lists;

import java.util.List;

public class JobGraphParser {
    /**
     * Starts empty, so the getter returns an empty list rather than null when the job list is
     * empty.
     */
    private List<FuxiJobGraphData> fuxiJobNodes = Lists.newArrayList();

    /**
     * Only a successful PotGraphs run replaces this, so it stays empty on every FuxiGraphs path.
     */
    private List<Edge> fuxiJobEdges = Lists.newArrayList();

    public JobGraphParser(List<PlanData> planDatas, JobGraphDataModel jobGraphDataModel) {
        genGraphData(planDatas, jobGraphDataModel);
    }

    private void genGraphData(List<PlanData> planDatas, JobGraphDataModel jobGraphDataModel) {
        if (CollectionsUtil.isEmpty(jobGraphDataModel.getFuxiJobs())) {
            StudioManager.getInstance().getStudioLogger().warn(JobGraphParser.class, StudioBundle.msg("jobExplorerView.potGraph.message.fuxiJob.empty"));
            return;
        }
        if (CollectionsUtil.isEmpty(planDatas)) {
            fuxiJobNodes = new FuxiGraphs(jobGraphDataModel).getJobGraphDataList();
            return;
        }
        // SQL plan 数目不应多于 fuxiJobs 数目
        if (!jobGraphDataModel.isSQLRTTask() && planDatas.size() > jobGraphDataModel.getFuxiJobs().size()) {
            StudioManager.getInstance().getStudioLogger().warn(JobGraphParser.class,
                "Can't match plans and fuxi jobs, plans' size: " + planDatas.size() + ", fuxi jobs' size : " + jobGraphDataModel.getFuxiJobs().size());
            fuxiJobNodes = new FuxiGraphs(jobGraphDataModel).getJobGraphDataList();
            return;
        }
        try {
            PotGraphs potGraphs = new PotGraphs(planDatas, jobGraphDataModel);
            this.fuxiJobNodes = potGraphs.getJobGraphDataList();
            this.fuxiJobEdges = potGraphs.getFuxiJobEdges();
        } catch (Throwable e) {
            StudioManager.getInstance().getStudioLogger().warn(JobGraphParser.class, "generate pot graph failed, use fuxi graph instead", e);
            fuxiJobNodes = new FuxiGraphs(jobGraphDataModel).getJobGraphDataList();
        }
    }

    public List<FuxiJobGraphData> getFuxiJobNodes() {
        return fuxiJobNodes;
    }

    public List<Edge> getFuxiJobEdges() {
        return fuxiJobEdges;
    }

    /**
     * Pairs a node list with an edge list, keeping the references passed in.
     */
    public static class GraphDataResult {
        private List<FuxiJobGraphData> fuxiJobNodes;
        private List<Edge> fuxiJobEdges;

        public GraphDataResult(List<FuxiJobGraphData> fuxijobNodes, List<Edge> fuxiJobEdges) {
            this.fuxiJobNodes = fuxijobNodes;
            this.fuxiJobEdges = fuxiJobEdges;
        }

        public List<FuxiJobGraphData> getFuxiJobNodes() {
            return fuxiJobNodes;
        }

        public List<Edge> getFuxiJobEdges() {
            return fuxiJobEdges;
        }
    }
}
