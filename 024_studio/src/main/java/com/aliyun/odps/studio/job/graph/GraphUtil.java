/*
 * Static helpers that turn a job's graph model into JSON strings for HTML graph pages, pick which
 * page template to load, and work out a fuxi task's time and progress state at a given moment.
 * getJobGraphUrl picks the job-level page when there is more than one fuxi job graph and the
 * task-level page otherwise. getFuxiJobGraph feeds the job-level page with one summary node per
 * job graph, built by convertToFuxiJobModel. getFuxiTaskGraph and getOperationGraph give the task
 * and operator views of one graph chosen by graphId. createTimeStateModel sorts each instance by
 * its timestamps against currentTimeMs, using calculatePercentageByTime for every fraction, and no
 * mutable state is shared between calls.
 */
package com.aliyun.odps.studio.job.graph;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.compiler.explain.UserFunction;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.detail.FuxiInstance;
import com.aliyun.odps.studio.job.graph.model.DdlNode;
import com.aliyun.odps.studio.job.graph.model.Edge;
import com.aliyun.odps.studio.job.graph.model.FuxiJobModel;
import com.aliyun.odps.studio.job.graph.model.FuxiTaskTimeState;
import com.aliyun.odps.studio.job.graph.model.HotInfo;
import com.aliyun.odps.studio.job.graph.model.JobGraphData;
import com.aliyun.odps.studio.job.graph.model.Node;
import com.aliyun.odps.studio.job.graph.model.NodeType;
import com.aliyun.odps.studio.job.graph.model.ProgressInfo;
import com.aliyun.odps.studio.job.info.FuxiTask;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static methods and two constants, so calls are independent of one another and of
 * their order.
 */
public class GraphUtil {
    /**
     * Key under which every graph JSON built here records JobGraphData.isLocal().
     */
    private static final String IS_LOCAL_GRAPH = "isLocalGraph";
    /**
     * Must match the whole string, and the greedy \w* backtracks to the last underscore that has
     * at least one word character after it, so for "a_b_c" group 1 is "c".
     */
    private static final Pattern fuxiJobIdParser = Pattern.compile("^\\w*_(\\w+)$");

    /**
     * 根据开始时间和结束时间 计算已用进度时间 百分比
     *
     * @param startTimeMs
     * @param endTimeMs
     * @param currentTimeMs
     * @return
     */
    public static double calculatePercentageByTime(Long startTimeMs,
                                                   Long endTimeMs,
                                                   Long currentTimeMs) {

        // Clamping keeps the result in [0, 1] and also covers end <= start: either current <=
        // start returns 0, or current > start >= end returns 1, so the division below never sees a
        // zero total. A null argument fails on unboxing with a NullPointerException.
        if (currentTimeMs <= startTimeMs) {
            return 0;
        }

        if (currentTimeMs >= endTimeMs) {
            return 1;
        }

        // Example: start 1000, end 3000, current 1500 gives 500 / 2000 = 0.25.
        Long useTime = currentTimeMs - startTimeMs;
        Long totalTime = endTimeMs - startTimeMs;
        return (double) useTime / totalTime;
    }

    /**
     * 添加map数据
     *
     * @param instanceMap
     * @param key
     */
    public static void getAndAddMap(Map<String, Long> instanceMap,
                                    String key) {

        // A missing key is seeded with 0 so that the first call for a key stores 1 and each later
        // call adds one.
        if (instanceMap.get(key) == null) {
            instanceMap.put(key, 0L);
        }

        instanceMap.put(key, instanceMap.get(key) + 1);
    }

    /**
     * 获取 graph url 根据 fuxijob 个数
     *
     * @param jobGraphData
     * @param isUnderDarcula
     * @return
     */
    public static URL getJobGraphUrl(JobGraphData jobGraphData,
                                     boolean isUnderDarcula) {

        // The dark theme selects the "black" variant of both pages and any other theme selects
        // "white".
        String HTML_TASK_TEMPLATE = String.format(
                "/html/graph/graph_%s.html", isUnderDarcula ? "black" : "white"
        );

        String HTML_JOB_TEMPLATE = String.format(
                "/html/graph/job_%s.html", isUnderDarcula ? "black" : "white"
        );

        // The task-level page is the default for null data, for no fuxi job graphs and for exactly
        // one; only more than one switches to the job-level page. Class.getResource returns null
        // if the page is not on the classpath.
        URL url = GraphUtil.class.getResource(HTML_TASK_TEMPLATE);
        if (jobGraphData == null ||
            !CollectionsUtil.isNotEmpty(jobGraphData.getFuxiJobGraphDatas())) {
            return url;
        }

        if (jobGraphData.getFuxiJobGraphDatas().size() > 1) {
            url = GraphUtil.class.getResource(HTML_JOB_TEMPLATE);
        }
        return url;
    }

    /**
     * Maps graphId to graphName for the page; a repeated graphId keeps the last name seen.
     * jobGraphData must not be null here.
     */
    public static String getJobGraphNames(JobGraphData jobGraphData) {
        Map<String, String> graphMaps = Maps.newHashMap();
        for (JobGraphData.FuxiJobGraphData fuxiJobGraphData : jobGraphData.getFuxiJobGraphDatas()) {
            graphMaps.put(fuxiJobGraphData.getGraphId(),
                    fuxiJobGraphData.getGraphName());
        }
        return InstanceUtil.GSON.toJson(graphMaps);
    }

    /**
     * fuxijob的数据结构
     *
     * @param jobGraphData
     * @return
     */
    public static String getFuxiJobGraph(JobGraphData jobGraphData) {
        // Each job graph becomes one FUXI_JOB node whose value summarizes its tasks and time span,
        // and the job-level edges are passed through unchanged.
        List<Node> nodeList = Lists.newArrayList();

        for (JobGraphData.FuxiJobGraphData fuxiJobGraphData : jobGraphData.getFuxiJobGraphDatas()) {
            Node node = new Node(fuxiJobGraphData.getGraphId(), convertToFuxiJobModel(fuxiJobGraphData), NodeType.FUXI_JOB, null);
            nodeList.add(node);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("nodes", nodeList);
        jsonObject.put("edges", jobGraphData.getFuxiJobEdges());
        jsonObject.put(IS_LOCAL_GRAPH, jobGraphData.isLocal());

        return InstanceUtil.GSON.toJson(jsonObject);
    }


    /**
     * 根据graphId获取fuxitaskgraph 数据
     *
     * @param graphId
     * @param jobGraphData
     * @return
     */
    public static String getFuxiTaskGraph(JobGraphData jobGraphData, String graphId) {
        // Only the first graph whose id equals graphId is rendered; with no match the result is
        // the empty string.
        for (JobGraphData.FuxiJobGraphData fuxiJobGraphData : jobGraphData.getFuxiJobGraphDatas()) {
            if (!fuxiJobGraphData.getGraphId().equals(graphId)) {
                continue;
            }

            // Keyed by node id, so a repeated id keeps the last node, and the output node order
            // follows the HashMap rather than the input list.
            Map<String, Node> nodeMap = Maps.newHashMap();
            List<Edge> edgeList = Lists.newArrayList();
            //过滤掉operation node
            fuxiJobGraphData.getNodes().stream().filter(x -> x.getNodeType() != NodeType.OPERATION)
                    .forEach(n -> {
                        Node node = nodeMap.put(n.getId(), n);
                    });

            // An edge survives only if both of its ends passed the filter above, so every edge
            // touching an operation node is dropped from the task view.
            fuxiJobGraphData.getEdges().stream()
                    .filter(e -> nodeMap.get(e.getFromId()) != null
                            && nodeMap.get(e.getToId()) != null)
                    .forEach(e -> edgeList.add(e));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("nodes", nodeMap.values());
            jsonObject.put("edges", edgeList);
            jsonObject.put("status", jobGraphData.getStatus());
            jsonObject.put("instanceStartTime", jobGraphData.getInstanceStartTime());
            jsonObject.put("instanceEndTime", jobGraphData.getInstanceEndTime());
            jsonObject.put("includePlanData", fuxiJobGraphData.isIncludePotPlan());
            jsonObject.put("graphName", fuxiJobGraphData.getGraphName());

            jsonObject.put(IS_LOCAL_GRAPH, jobGraphData.isLocal());
            return InstanceUtil.GSON.toJson(jsonObject);
        }

        return "";
    }

    /**
     * 根据fuxi task 获取具体算子图
     * 如果taskId为null，展示该fuxijob下所有算子
     *
     * @param jobGraphData
     * @return
     */
    public static String getOperationGraph(JobGraphData jobGraphData, String graphId, String taskId) {
        // Null data gives null, while a graphId with no match gives JSON with empty node and edge
        // lists.
        if (jobGraphData == null) {
            return null;
        }

        Map<String, Node> nodeMap = Maps.newHashMap();
        List<Edge> edgeList = Lists.newArrayList();
        // operationMap holds only the selected operations, while nodeMap also gains the
        // neighboring task or DDL nodes that the edge loop pulls in.
        Map<String, Node> operationMap = Maps.newHashMap();

        for (JobGraphData.FuxiJobGraphData fuxiJobGraphData : jobGraphData.getFuxiJobGraphDatas()) {
            if (!fuxiJobGraphData.getGraphId().equals(graphId)) {
                continue;
            }

            for (Node node : fuxiJobGraphData.getNodes()) {
                if (node.getNodeType() != NodeType.OPERATION) {
                    continue;
                }

                //当taskId为null时，说明查看该fuxijob下所有算子
                if (taskId == null) {
                    // A null taskId selects every operation node of the chosen job graph.
                    nodeMap.put(node.getId(), node);
                    operationMap.put(node.getId(), node);

                    continue;
                }

                // Otherwise only operations whose parent is the given task are kept.
                if (StringUtil.isNotBlank(node.getParent()) && node.getParent().equals(taskId)) {
                    nodeMap.put(node.getId(), node);
                    operationMap.put(node.getId(), node);
                }
            }

            // Edges inside the selection are kept as they are; an edge that crosses its border is
            // redrawn to the outside node's parent, or to the outside node itself when it has no
            // parent.
            for (Edge edge : fuxiJobGraphData.getEdges()) {
                String fromId = edge.getFromId();
                String toId = edge.getToId();

                // nodeMap also grows with neighbors added in earlier iterations, so an edge that
                // ends on such a neighbor node itself is kept here as an internal edge.
                if (nodeMap.get(fromId) != null && nodeMap.get(toId) != null) {
                    edgeList.add(edge);
                }
                //查看下依赖层次
                //创建一条毗邻关系【原始、operation】
                for (String operationId : operationMap.keySet()) {
                    //from 是 operation 下游算子是fuxitask or DDLNODE
                    if (fromId.equals(operationId) && nodeMap.get(toId) == null) {
                        // Looked up among all nodes of the job graph, including ones that were not
                        // selected.
                        Node toNode = getNodeById(fuxiJobGraphData, toId);

                        if (toNode != null) {
                            // Example: operation A sits in task T1 and the edge runs A to B, where
                            // B's parent is T2; T2 is added as a node and the new edge runs A to
                            // T2 with id "AB".
                            String downNodeId = (toNode.getParent() != null ? toNode.getParent() : toId);

                            if (nodeMap.get(downNodeId) == null) {
                                Node downNode = getNodeById(fuxiJobGraphData, downNodeId);
                                if (downNode != null) {
                                    nodeMap.put(downNode.getId(), downNode);
                                }
                            }

                            // The redrawn edge keeps the original edge's value and schema, and it
                            // is added even when the parent node itself cannot be found. Several
                            // crossing edges to one task give several edges with the same ends.
                            edgeList.add(new Edge(fromId + toId, operationId, downNodeId, edge.getValue(), edge.getSchema()));
                        }

                        //target 是operation上游算子可能为fuxitask or DDLNODE
                    } else if (toId.equals(operationId) && nodeMap.get(fromId) == null) {
                        // The mirror case: an outside node feeds a selected operation, and it is
                        // collapsed to its parent the same way.
                        Node fromNode = getNodeById(fuxiJobGraphData, fromId);
                        if (fromNode != null) {
                            String upNodeId = (fromNode.getParent() != null ? fromNode.getParent() : fromId);

                            if (nodeMap.get(upNodeId) == null) {
                                Node upNode = getNodeById(fuxiJobGraphData, upNodeId);
                                if (upNode != null) {
                                    nodeMap.put(upNode.getId(), upNode);
                                }
                            }
                            edgeList.add(new Edge(fromId + toId, upNodeId, operationId, edge.getValue(), edge.getSchema()));
                        }
                    }
                }
            }
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("nodes", nodeMap.values());
        jsonObject.put("edges", edgeList);
        jsonObject.put(IS_LOCAL_GRAPH, jobGraphData.isLocal());

        return InstanceUtil.GSON.toJson(jsonObject);
    }

    /**
     * 创建初值timestate
     *
     * @return
     */
    public static FuxiTaskTimeState createTimeStateModel(String name) {
        // A placeholder for a task with no data yet, with WAIT status, zero times and no progress
        // or throughput info set.
        FuxiTaskTimeState fuxiTaskTimeState = new FuxiTaskTimeState();
        fuxiTaskTimeState.setName(name);
        fuxiTaskTimeState.setStatus("WAIT");
        fuxiTaskTimeState.setStartTime(0L);
        fuxiTaskTimeState.setEndTime(0L);
        return fuxiTaskTimeState;
    }

    /**
     * 根据fuxiTask 和 currentTimeMs 创建 FuxiTaskTimeState
     *
     * @return
     */
    public static FuxiTaskTimeState createTimeStateModel(FuxiTask fuxiTask, Long currentTimeMs) {
        // Task times are multiplied by 1000 to compare with currentTimeMs in milliseconds; null
        // and 0 both become 0, which below means "not known", and the stored state divides back to
        // the source unit.
        Long fuxiTaskStartTimeMs = (fuxiTask.getStartTime() == null || fuxiTask.getStartTime() == 0 ? 0 : fuxiTask.getStartTime() * 1000L);
        Long fuxiTaskEndTimeMs = (fuxiTask.getEndTime() == null || fuxiTask.getEndTime() == 0 ? 0 : fuxiTask.getEndTime() * 1000L);

        FuxiTaskTimeState fuxiTaskTimeState = new FuxiTaskTimeState();
        fuxiTaskTimeState.setName(fuxiTask.getName());
        fuxiTaskTimeState.setStatus(fuxiTask.getStatus());
        fuxiTaskTimeState.setStartTime(fuxiTaskStartTimeMs / 1000);
        fuxiTaskTimeState.setEndTime(fuxiTaskEndTimeMs / 1000);
        fuxiTaskTimeState.setUserLanguages(fuxiTask.getUserLanguages());

        Long runningInstanceNum = 0L;
        Long successInstanceNum = 0L;
        Long failedInstanceNum = 0L;
        Long interruptedInstanceNum = 0L;
        Map<String, Long> failedInstanceMap = Maps.newHashMap();
        Map<String, Long> interruptedInstanceMap = Maps.newHashMap();
        Long finishedInputRecords = 0L;
        Long finishedInputBytes = 0L;
        Long finishedOutputRecords = 0L;
        Long finishedOutputBytes = 0L;
        Long instanceTime = 0L;
        Long totalInstanceTime = 0L;

        // Each instance is sorted by which timestamps it has: none, only a start, or both. An
        // instance with an end but no start takes none of the three branches.
        for (FuxiInstance fuxiInstance : fuxiTask.getInstances()) {
            long fuxiInstanceStartTimeMs = (fuxiInstance.getStartTime() == null ? 0 : fuxiInstance.getStartTime() * 1000L);
            long fuxiInstanceEndTimeMs = (fuxiInstance.getEndTime() == null ? 0 : fuxiInstance.getEndTime() * 1000L);

            // Sums the full duration of every instance that has an end, whatever currentTimeMs is,
            // so it serves as the denominator for the instanceTime sum built below.
            if (fuxiInstanceEndTimeMs != 0) {
                totalInstanceTime += fuxiInstanceEndTimeMs - fuxiInstanceStartTimeMs;
            }

            //instance 没有时间戳
            if (fuxiInstanceStartTimeMs == 0 && fuxiInstanceEndTimeMs == 0) {
                // An instance without timestamps is counted only once current time reaches the
                // task end, and its bucket is computed at the task end, so it always lands in
                // "1.00". Statuses other than INTERRUPTED and FAILED are not counted here.
                if (currentTimeMs >= fuxiTaskEndTimeMs) {
                    if ("INTERRUPTED".equalsIgnoreCase(fuxiInstance.getStatus())) {
                        interruptedInstanceNum++;
                        calInstanceMap(fuxiTaskStartTimeMs, fuxiTaskEndTimeMs, fuxiTaskEndTimeMs, interruptedInstanceMap);
                    } else if ("FAILED".equalsIgnoreCase(fuxiInstance.getStatus())) {
                        failedInstanceNum++;
                        calInstanceMap(fuxiTaskStartTimeMs, fuxiTaskEndTimeMs, fuxiTaskEndTimeMs, failedInstanceMap);
                    }
                }

                continue;
            }

            //instance只有开始时间戳
            if (fuxiInstanceStartTimeMs != 0 && fuxiInstanceEndTimeMs == 0) {

                // While the task has no end, a started instance counts as running.
                if (fuxiTaskEndTimeMs == 0) {
                    if (currentTimeMs >= fuxiInstanceStartTimeMs) {
                        runningInstanceNum++;
                    }

                } else {
                    // Once the task has an end, a started instance runs until that end; after it,
                    // the instance's status decides, and interrupted or failed ones are bucketed
                    // at their start. Example: task 1,000,000 to 1,010,000 ms with an instance
                    // start of 1,002,500 gives bucket "0.25".
                    if (currentTimeMs >= fuxiInstanceStartTimeMs &&
                            currentTimeMs < fuxiTaskEndTimeMs) {

                        runningInstanceNum++;

                    } else if (currentTimeMs >= fuxiTaskEndTimeMs) {
                        if ("RUNNING".equalsIgnoreCase(fuxiInstance.getStatus())) {
                            runningInstanceNum++;
                        } else if ("INTERRUPTED".equalsIgnoreCase(fuxiInstance.getStatus())) {
                            interruptedInstanceNum++;
                            calInstanceMap(fuxiTaskStartTimeMs, fuxiTaskEndTimeMs, fuxiInstanceStartTimeMs, interruptedInstanceMap);
                        } else if ("FAILED".equalsIgnoreCase(fuxiInstance.getStatus())) {
                            failedInstanceNum++;
                            calInstanceMap(fuxiTaskStartTimeMs, fuxiTaskEndTimeMs, fuxiInstanceStartTimeMs, failedInstanceMap);
                        }
                    }
                }

                continue;
            }

            if (fuxiInstanceStartTimeMs != 0 && fuxiInstanceEndTimeMs != 0) {

                // With both timestamps, an instance runs inside its own window; after its end
                // TERMINATED counts as success and FAILED is bucketed at its end time. Before its
                // start it is in no count.
                if (currentTimeMs >= fuxiInstanceStartTimeMs &&
                        currentTimeMs < fuxiInstanceEndTimeMs) {

                    runningInstanceNum++;

                } else if (currentTimeMs >= fuxiInstanceEndTimeMs) {
                    if ("TERMINATED".equalsIgnoreCase(fuxiInstance.getStatus())) {
                        successInstanceNum++;
                    } else if ("FAILED".equalsIgnoreCase(fuxiInstance.getStatus())) {
                        failedInstanceNum++;
                        calInstanceMap(fuxiTaskStartTimeMs, fuxiTaskEndTimeMs, fuxiInstanceEndTimeMs, failedInstanceMap);
                    }
                }

                // Throughput is estimated linearly over the instance's window. Example: a window
                // of 4000 ms with current time 1000 ms in gives 0.25, so 800 input records add
                // 200. The long casts truncate, and an instance not yet started adds 0.
                double timePercentage = calculatePercentageByTime(fuxiInstanceStartTimeMs, fuxiInstanceEndTimeMs, currentTimeMs);
                finishedInputRecords += (long) (timePercentage * (fuxiInstance.getInputRecords()));
                finishedInputBytes += (long) (timePercentage * fuxiInstance.getInputBytes());
                finishedOutputRecords += (long) (timePercentage * fuxiInstance.getOutputRecords());
                finishedOutputBytes += (long) (timePercentage * fuxiInstance.getOutputBytes());
                instanceTime += (long) (timePercentage * (fuxiInstanceEndTimeMs - fuxiInstanceStartTimeMs));
            }
        }

        // The total is the full instance list, so instances that fell into no count are still part
        // of it.
        ProgressInfo progressInfo = new ProgressInfo.ProgressInfoBuilder()
                .runningInstanceNum(runningInstanceNum)
                .successInstanceNum(successInstanceNum)
                .failedInstanceNum(failedInstanceNum)
                .interruptedInstanceNum(interruptedInstanceNum)
                .totalInstanceNum(fuxiTask.getInstances().size())
                .build(interruptedInstanceMap, failedInstanceMap);

        fuxiTaskTimeState.setProgressInfo(progressInfo);

        // Each throughput info pairs the estimate summed above with the task's own total, along
        // with the moment, the task end and the task status.
        HotInfo inputRecordInfo = new HotInfo.HotInfoBuilder()
                .currentVaule(finishedInputRecords)
                .totalValue(fuxiTask.getInputRecords())
                .currentTimeMs(currentTimeMs)
                .fuxiTaskEndTimeMs(fuxiTaskEndTimeMs)
                .fuxiTaskStatus(fuxiTask.getStatus())
                .build();

        fuxiTaskTimeState.setInputRecordInfo(inputRecordInfo);

        HotInfo inputByteInfo = new HotInfo.HotInfoBuilder()
                .currentVaule(finishedInputBytes)
                .totalValue(fuxiTask.getInputBytes())
                .currentTimeMs(currentTimeMs)
                .fuxiTaskEndTimeMs(fuxiTaskEndTimeMs)
                .fuxiTaskStatus(fuxiTask.getStatus())
                .build();

        fuxiTaskTimeState.setInputByteInfo(inputByteInfo);

        HotInfo outputRecordInfo = new HotInfo.HotInfoBuilder()
                .currentVaule(finishedOutputRecords)
                .totalValue(fuxiTask.getOutputRecords())
                .currentTimeMs(currentTimeMs)
                .fuxiTaskEndTimeMs(fuxiTaskEndTimeMs)
                .fuxiTaskStatus(fuxiTask.getStatus())
                .build();

        fuxiTaskTimeState.setOutputRecordInfo(outputRecordInfo);

        HotInfo outputByteInfo = new HotInfo.HotInfoBuilder()
                .currentVaule(finishedOutputBytes)
                .totalValue(fuxiTask.getOutputBytes())
                .currentTimeMs(currentTimeMs)
                .fuxiTaskEndTimeMs(fuxiTaskEndTimeMs)
                .fuxiTaskStatus(fuxiTask.getStatus())
                .build();

        fuxiTaskTimeState.setOutputByteInfo(outputByteInfo);

        // Both values stay 0 while the task has no end. Example: task 1,000,000 to 1,010,000 ms
        // with current time 1,004,000 gives 0.4, so 4000 of 10000 ms.
        Long currentTaskTimeMs = 0L;
        Long totalTaskTimeMs = 0L;

        if (fuxiTaskEndTimeMs != 0) {
            totalTaskTimeMs = fuxiTaskEndTimeMs - fuxiTaskStartTimeMs;
            double taskTimePercent = calculatePercentageByTime(fuxiTaskStartTimeMs, fuxiTaskEndTimeMs, currentTimeMs);
            currentTaskTimeMs = (long) (taskTimePercent * totalTaskTimeMs);
        }

        HotInfo fuxiTaskTimeInfo = new HotInfo.HotInfoBuilder()
                .currentVaule(currentTaskTimeMs)
                .totalValue(totalTaskTimeMs)
                .currentTimeMs(currentTimeMs)
                .fuxiTaskEndTimeMs(fuxiTaskEndTimeMs)
                .fuxiTaskStatus(fuxiTask.getStatus())
                .build();

        fuxiTaskTimeState.setTaskTimeInfo(fuxiTaskTimeInfo);

        // Elapsed instance time is compared with the summed full durations of the instances that
        // have ended.
        HotInfo instanceTimeInfo = new HotInfo.HotInfoBuilder()
                .currentVaule(instanceTime)
                .totalValue(totalInstanceTime)
                .currentTimeMs(currentTimeMs)
                .fuxiTaskEndTimeMs(fuxiTaskEndTimeMs)
                .fuxiTaskStatus(fuxiTask.getStatus())
                .build();

        fuxiTaskTimeState.setInstanceTimeInfo(instanceTimeInfo);

        return fuxiTaskTimeState;
    }

    /**
     * A linear scan that returns the first node with the id, or null; each node id must be
     * non-null because equals is called on it.
     */
    public static Node getNodeById(JobGraphData.FuxiJobGraphData fuxiJobGraphData, String nodeId) {
        for (Node node : fuxiJobGraphData.getNodes()) {
            if (node.getId().equals(nodeId)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Summarizes one job graph as the ids of its FUXI_TTASK, TASK_PROGRESS and DDL_NODE nodes plus
     * a start and end; nodes of other types, such as operations, are not listed.
     */
    private static FuxiJobModel convertToFuxiJobModel(JobGraphData.FuxiJobGraphData jobGraphData) {
        FuxiJobModel fuxiJobModel = new FuxiJobModel();
        fuxiJobModel.setGraphId(jobGraphData.getGraphId());
        fuxiJobModel.setGraphName(jobGraphData.getGraphName());

        List<String> tasks = Lists.newArrayList();
        Long starTime = 0L;
        Long endTime = 0L;

        for (Node node : jobGraphData.getNodes()) {
            if (node.getNodeType() == NodeType.FUXI_TTASK) {
                tasks.add(node.getId());

                Object value = node.getValue();
                if (value instanceof FuxiTaskTimeState) {
                    FuxiTaskTimeState fuxiTaskTimeState = (FuxiTaskTimeState) node.getValue();
                    // A task start of 0 is skipped once a start is known, so a not-yet-started
                    // task cannot hide earlier starts.
                    starTime = (starTime == 0) ? fuxiTaskTimeState.getStartTime() :
                            (fuxiTaskTimeState.getStartTime() != 0 && starTime > fuxiTaskTimeState.getStartTime() ? fuxiTaskTimeState.getStartTime() : starTime);

                    // Keeps the latest end, and a task end of 0 never lowers a known end. Example:
                    // ends 0, 50, 30 give 0, then 50, then 50.
                    endTime = (endTime == 0) ? fuxiTaskTimeState.getEndTime() :
                            (endTime < fuxiTaskTimeState.getEndTime() ? fuxiTaskTimeState.getEndTime() : endTime);
                }

            } else if (node.getNodeType() == NodeType.TASK_PROGRESS) {
                tasks.add(node.getId());
            } else if (node.getNodeType() == NodeType.DDL_NODE) {
                tasks.add(node.getId());

                // These lines assign rather than merge, so a DDL node replaces any span gathered
                // so far, and tasks after it merge into the DDL span. The value must be a DdlNode,
                // and its millisecond times are cut to seconds by integer division.
                starTime = ((DdlNode) node.getValue()).getStartTime() / 1000L; //统一使用秒单位
                endTime = ((DdlNode) node.getValue()).getEndTime() / 1000L; //统一使用秒单位
            }
        }
        fuxiJobModel.setStartTime(starTime);
        fuxiJobModel.setEndTime(endTime);
        fuxiJobModel.setTasks(tasks);

        return fuxiJobModel;
    }

    /**
     * Buckets an instance by where its event fell in the task window, as a fraction rounded to two
     * decimals. Example: 0.256 becomes the key "0.26" and adds one to it.
     */
    private static void calInstanceMap(Long startTime, Long endTime, Long happenedTime, Map<String, Long> instanceMap) {
        double startPercentage = calculatePercentageByTime(startTime, endTime, happenedTime);
        String startStr = String.format("%.2f", startPercentage);
        getAndAddMap(instanceMap, startStr);
    }

    /**
     * Takes the text after the last underscore and then drops everything up to and including the
     * first "job". Example: "abc_xjob42" gives "xjob42" and then "42". Any non-word character or a
     * missing underscore gives "". This pattern always has exactly one group.
     */
    public static String parseFuxiJobName(String fuxiJobName) {
        Matcher matcher = fuxiJobIdParser.matcher(fuxiJobName);
        if (matcher.find()) {
            if (matcher.groupCount() == 1) {
                String parsedFuxiJobId = matcher.group(1);
                int jobIndex = parsedFuxiJobId.indexOf("job");
                if (jobIndex != -1) {
                    parsedFuxiJobId = parsedFuxiJobId.substring(jobIndex + "job".length());
                }
                return parsedFuxiJobId;
            }
        }

        return "";
    }

    /**
     * Groups function names by language into sorted maps, and a null or empty list returns null
     * rather than an empty map. Repeated names collapse into one entry, and a language whose names
     * are all null still gets an empty set. A null language fails in the TreeMap.
     */
    public static Map<String, Set<String>> buildLanguageFunctions(List<UserFunction> userFunctions) {
        if (CollectionsUtil.isNotEmpty(userFunctions)) {
            Map<String, Set<String>> languageFunctions = new TreeMap<>();
            userFunctions.forEach(userFunction -> {
                Set<String> functionNames = languageFunctions.get(userFunction.language);
                if (functionNames == null) {
                    functionNames = new TreeSet<>();
                    languageFunctions.put(userFunction.language, functionNames);
                }
                if (userFunction.name != null) {
                    functionNames.add(userFunction.name);
                }
            });
            return languageFunctions;
        } else {
            return null;
        }
    }
}
