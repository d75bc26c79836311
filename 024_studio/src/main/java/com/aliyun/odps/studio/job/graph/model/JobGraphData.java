/*
 * Container for a job instance's graph output: instance times and status, the per-job graphs, the
 * edges between jobs, a local flag and the source job list. It has only getters and setters, and
 * every field starts as null except the false flag. Each FuxiJobGraphData holds one job's own
 * nodes and edges plus whether a POT plan was merged into it.
 */
package com.aliyun.odps.studio.job.graph.model;

import com.aliyun.odps.studio.job.info.FuxiJob;

import java.util.List;

public class JobGraphData {
    /**
     * Boxed Long, so each time stays null until set.
     */
    private Long instanceStartTime;
    private Long instanceEndTime;
    private String status;
    private List<FuxiJobGraphData> fuxiJobGraphDatas;
    private List<Edge> fuxiJobEdges;   // 融合 POT 后的 fuxi jobs 之间的边
    private boolean isLocal;
    private List<FuxiJob> fuxiJobs;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getInstanceStartTime() {
        return instanceStartTime;
    }

    public void setInstanceStartTime(Long instanceStartTime) {
        this.instanceStartTime = instanceStartTime;
    }

    public Long getInstanceEndTime() {
        return instanceEndTime;
    }

    public void setInstanceEndTime(Long instanceEndTime) {
        this.instanceEndTime = instanceEndTime;
    }

    public List<FuxiJobGraphData> getFuxiJobGraphDatas() {
        return fuxiJobGraphDatas;
    }

    public void setFuxiJobGraphDatas(List<FuxiJobGraphData> fuxiJobGraphDatas) {
        this.fuxiJobGraphDatas = fuxiJobGraphDatas;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public List<FuxiJob> getFuxiJobs() {
        return fuxiJobs;
    }

    public void setFuxiJobs(List<FuxiJob> fuxiJobs) {
        this.fuxiJobs = fuxiJobs;
    }

    /**
     * Identified by graphId and labelled by graphName, both set by the constructor and changeable
     * later. Nodes and edges stay null until their setters run, so readers must handle null lists.
     */
    public static class FuxiJobGraphData {
        private String graphId;
        private String graphName;
        private List<Node> nodes;
        private List<Edge> edges;
        /**
         * Defaults to false, so a graph whose setter is never called reports no merged plan.
         */
        private boolean includePotPlan = false;

        public String getGraphName() {
            return graphName;
        }

        public void setGraphName(String graphName) {
            this.graphName = graphName;
        }

        public FuxiJobGraphData(String graphId, String graphName) {
            this.graphId = graphId;
            this.graphName = graphName;
        }

        public String getGraphId() {
            return graphId;
        }

        public void setGraphId(String graphId) {
            this.graphId = graphId;
        }

        public List<Node> getNodes() {
            return nodes;
        }

        public void setNodes(List<Node> nodes) {
            this.nodes = nodes;
        }

        public List<Edge> getEdges() {
            return edges;
        }

        public void setEdges(List<Edge> edges) {
            this.edges = edges;
        }

        public boolean isIncludePotPlan() {
            return includePotPlan;
        }

        public void setIncludePotPlan(boolean includePotPlan) {
            this.includePotPlan = includePotPlan;
        }
    }

    /**
     * Distinct from the edges held inside each FuxiJobGraphData.
     */
    public List<Edge> getFuxiJobEdges() {
        return fuxiJobEdges;
    }

    public void setFuxiJobEdges(List<Edge> fuxiJobEdges) {
        this.fuxiJobEdges = fuxiJobEdges;
    }
}
