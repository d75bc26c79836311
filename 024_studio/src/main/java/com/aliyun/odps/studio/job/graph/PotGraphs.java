/*
 * Turns execution plans into graph data for displaying jobs, as nodes and edges per job plus edges
 * between jobs. With a runtime model, each Fuxi job is matched to a plan, whose base64 content is
 * decoded, parsed into a Stage, and its last Job drawn as tasks, operations and tables; jobs
 * without a usable plan are drawn by FuxiGraphs instead. With a list of already parsed Jobs, the
 * same drawing runs with no model, so nodes get default time-state values and no IO figures. Both
 * constructors do all the work, and the two getters then expose the accumulated lists.
 */
package com.aliyun.odps.studio.job.graph;

import alsario.odps.datatask.Datatask;
import alsario.odps.pot.ApplyProtos;
import alsario.odps.pot.BroadcastProtos;
import alsario.odps.pot.BufferProtos;
import alsario.odps.pot.DataSinkProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.DynamicFilterCollectProtos;
import alsario.odps.pot.DynamicFilterProtos;
import alsario.odps.pot.FilterProtos;
import alsario.odps.pot.HashAggregateProtos;
import alsario.odps.pot.HashJoinProtos;
import alsario.odps.pot.LimitProtos;
import alsario.odps.pot.MergeJoinProtos;
import alsario.odps.pot.MergeSortProtos;
import alsario.odps.pot.Metacollect;
import alsario.odps.pot.SchemaProtos;
import alsario.odps.pot.SelectProtos;
import alsario.odps.pot.Shuffledhashjoin;
import alsario.odps.pot.Sortby;
import alsario.odps.pot.Streamedaggregate;
import alsario.odps.pot.Streamlineread;
import alsario.odps.pot.Streamlinewrite;
import alsario.odps.pot.Unionall;
import alsario.odps.pot.ValuesProtos;
import alsario.odps.pot.WindowProtos;

import com.alibaba.fastjson.util.IOUtils;
import com.aliyun.odps.compiler.explain.Job;
import com.aliyun.odps.compiler.explain.Operation;
import com.aliyun.odps.compiler.explain.PotParser;
import com.aliyun.odps.compiler.explain.Stage;
import com.aliyun.odps.compiler.explain.Task;
import com.aliyun.odps.compiler.lot.LotUtil;
import com.aliyun.odps.studio.component.model.Nullable;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.graph.model.Edge;
import com.aliyun.odps.studio.job.graph.model.FuxiTaskTimeState;
import com.aliyun.odps.studio.job.graph.model.IOEntity;
import com.aliyun.odps.studio.job.graph.model.InputOutputTable;
import com.aliyun.odps.studio.job.graph.model.JobGraphData;
import com.aliyun.odps.studio.job.graph.model.JobGraphDataModel;
import com.aliyun.odps.studio.job.graph.model.Node;
import com.aliyun.odps.studio.job.graph.model.NodeType;
import com.aliyun.odps.studio.job.graph.model.OperationInfo;
import com.aliyun.odps.studio.job.info.FuxiJob;
import com.aliyun.odps.studio.job.info.FuxiTask;
import com.aliyun.odps.studio.job.info.IOStatusInfo;
import com.aliyun.odps.studio.job.info.MetricInfo;
import com.aliyun.odps.studio.job.info.PlanData;
import com.aliyun.odps.studio.job.submit.StudioJobNodeProgress;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class PotGraphs {

    /**
     * Query id shared by every plan whose job name does not contain "SQLRT" after its first
     * character, so those plans share one name-to-graph-id table.
     */
    private static final String DEFAULT_QUERY_ID = "0";

    private JobGraphDataModel jobGraphDataModel;
    private List<PlanData> planDatas;
    /**
     * Query id to (plan job name to graph id). It is filled in drawing order, so a parent job can
     * only be linked once it has already been drawn.
     */
    private Map<String, Map<String, String>> potJobNameToGraphIdTable = Maps.newHashMap();
    /**
     * One graph per drawn job, in the order the jobs were processed.
     */
    private List<JobGraphData.FuxiJobGraphData> jobGraphDataList = Lists.newArrayList();
    /**
     * Edges between whole jobs, with ids formed as "parentGraphId_childGraphId".
     */
    private List<Edge> fuxiJobEdges = Lists.newArrayList();

    /**
     * Drawing runs inside the constructor, so an IOException raised while loading a plan escapes
     * from here and no object is returned.
     */
    public PotGraphs(List<PlanData> planDatas, JobGraphDataModel jobGraphDataModel) throws IOException {
        this.planDatas = planDatas;
        this.jobGraphDataModel = jobGraphDataModel;
        drawPotPlans();
    }

    /**
     * jobGraphDataModel and planDatas stay null on this path, which makes createPotGraph use
     * default task values and skip every IO lookup. An edge is added for each named parent, even
     * if that parent is absent from jobList.
     */
    public PotGraphs(List<Job> jobList) {
        for (Job job : jobList) {
            // Graph ids on this path are the job names unchanged.
            String graphId = genGraphId(job.name);
            JobGraphData.FuxiJobGraphData jobGraphData = createPotGraph(job, graphId, null);
            jobGraphDataList.add(jobGraphData);

            for (String parentJob : job.parentsJobs) {
                String parentGraphId = genGraphId(parentJob);
                Edge edge = new Edge(parentGraphId + "_" + graphId, parentGraphId, graphId);
                fuxiJobEdges.add(edge);
            }
        }
    }


    private void drawPotPlans() throws IOException {
        List<FuxiJob> fuxiJobs = jobGraphDataModel.getFuxiJobs();

        // The index i is used both to pair a job with a plan by position and as the fallback graph
        // id.
        for (int i = 0; i < fuxiJobs.size(); i++) {
            FuxiJob fuxiJob = fuxiJobs.get(i);
            boolean drawWithPot = false;

            // May return null when no plan matches by name and the list is shorter than i + 1.
            PlanData planData = getPlanData(fuxiJob.getName(), i);

            if (planData != null) {
                String queryId = genQueryId(planData);
                String graphId = genGraphId(planData, i);

                // Each query id gets its own name table, created the first time that query is
                // seen.
                if (potJobNameToGraphIdTable.get(queryId) == null) {
                    potJobNameToGraphIdTable.put(queryId, new HashMap<>());
                }

                if (StringUtil.isNotBlank(planData.getPlanContent())) {
                    // Plan content is a base64 string holding a serialised DataTask.
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(IOUtils.decodeBase64(planData.getPlanContent()));

                    Datatask.DataTask potDataTask = LotUtil.loadDataTask(inputStream);

                    // The second argument to PotParser is passed as false.
                    Stage jobStage = new PotParser(potDataTask, false).getStage();

                    // Only the last job of the parsed stage is drawn for this Fuxi job.
                    if (jobStage != null && CollectionsUtil.isNotEmpty(jobStage.getJobList())) {
                        Job potJob = (Job) jobStage.getJobList().get(jobStage.getJobList().size() - 1);
                        // The job is registered before its parents are linked. A parent that
                        // appears later in fuxiJobs has no entry yet, so no edge is drawn to it.
                        potJobNameToGraphIdTable.get(queryId).put(potJob.name, graphId);
                        JobGraphData.FuxiJobGraphData jobGraphData = createPotGraph(potJob, graphId, fuxiJob);
                        jobGraphDataList.add(jobGraphData);

                        for (String parentJob : potJob.parentsJobs) {
                            String parentGraphId = potJobNameToGraphIdTable.get(queryId).get(parentJob);
                            // Parents that were never drawn, or belong to another query id, have
                            // no graph id here and are skipped.
                            if (StringUtil.isNotBlank(parentGraphId)) {
                                Edge edge = new Edge(parentGraphId + "_" + graphId, parentGraphId, graphId, null);
                                fuxiJobEdges.add(edge);
                            }
                        }

                        drawWithPot = true;
                    }
                }
            }

            // Reached when there is no plan, the plan content is blank, or the parsed stage has no
            // jobs. The graph id is then the index string rather than the plan job name.
            if (!drawWithPot) {
                FuxiGraphs fuxiGraphs = new FuxiGraphs(jobGraphDataModel);
                jobGraphDataList.add(fuxiGraphs.createFuxiGraph(fuxiJob, Integer.toString(i)));
            }
        }
    }

    /**
     * Builds the multi-line detail text shown on a task node: instance count, run time, instance
     * time spread, per-input and per-output record totals, then operator metrics. Returns null
     * only when no Fuxi task was matched.
     */
    private String getTaskDetailInfo(FuxiTask fuxiTask) {
        if (fuxiTask == null) {
            return null;
        }

        StringBuffer content = new StringBuffer();
        content.append("instance count :" + fuxiTask.getInstanceCount() + "\n");

        content.append("run time : " + fuxiTask.getTaskRuntime() + "\n");

        IOStatusInfo instanceTime = fuxiTask.getInstanceRuntime();
        if (instanceTime != null) {
            content.append("instance time : \n");
            content.append(String.format("\tmin: %s, max: %s, avg: %s", instanceTime.getMin(), instanceTime.getMax(), instanceTime.getAvg()) + "\n");
        }

        Map<String, IOStatusInfo> inputRecordStat = fuxiTask.getInputRecordStats();
        // Each line has the form "\tname:total (min: x, max: y, avg: z)".
        if (inputRecordStat != null && inputRecordStat.size() > 0) {
            content.append("input records: \n");
            for (Map.Entry<String, IOStatusInfo> entry : inputRecordStat.entrySet()) {
                IOStatusInfo info = entry.getValue();
                content.append("\t" + entry.getKey() + ":" + info.getTotal());
                content.append(String.format(" (min: %s, max: %s, avg: %s)", info.getMin(), info.getMax(), info.getAvg()) + "\n");
            }
        }

        Map<String, IOStatusInfo> outputRecordStat = fuxiTask.getOutputRecordStats();
        if (outputRecordStat != null && outputRecordStat.size() > 0) {
            content.append("output records: \n");
            for (Map.Entry<String, IOStatusInfo> entry : outputRecordStat.entrySet()) {
                IOStatusInfo info = entry.getValue();
                content.append("\t" + entry.getKey() + ":" + info.getTotal());
                content.append(String.format(" (min: %s, max: %s, avg: %s)", info.getMin(), info.getMax(), info.getAvg()) + "\n");
            }
        }

        Map<String, TreeSet<MetricInfo>> metrics = fuxiTask.getMetrics();
        // Metric values are split into two sections, output_count first and then inner_time_ms.
        // Both headers are appended whenever metrics exist, even if no metric holds that key.
        if (metrics != null && metrics.size() > 0) {
            StringBuffer outputCountContent = new StringBuffer("metrics_output_count:\n");
            StringBuffer innerTimeContent = new StringBuffer("metrics_inner_time_ms:\n");
            for (Map.Entry<String, TreeSet<MetricInfo>> entry : metrics.entrySet()) {
                for (MetricInfo metricInfo : entry.getValue()) {
                    Map<String, IOStatusInfo> metricValue = metricInfo.getValue();
                    IOStatusInfo innerTimeInfo = metricValue.get("inner_time_ms");
                    IOStatusInfo outputCountInfo = metricValue.get("output_count");
                    if (outputCountInfo != null) {
                        // For example, metric id m1 with output_count total 10, min 1, max 5, avg
                        // 2.5 yields "\tm1 : 10 (min: 1, max: 5, avg: 2.5)".
                        outputCountContent.append("\t" + metricInfo.getMetricId() + " : " + outputCountInfo.getTotal());
                        outputCountContent.append(String.format(" (min: %s, max: %s, avg: %s)",
                                outputCountInfo.getMin(), outputCountInfo.getMax(), outputCountInfo.getAvg()) + "\n");
                    }

                    if (innerTimeInfo != null) {
                        innerTimeContent.append("\t" + metricInfo.getMetricId() + " : " + innerTimeInfo.getTotal());
                        innerTimeContent.append(String.format(" (min: %s, max: %s, avg: %s)", innerTimeInfo.getMin(), innerTimeInfo.getMax(), innerTimeInfo.getAvg()) + "\n");
                    }
                }
            }
            content.append(outputCountContent);
            content.append(innerTimeContent);
        }

        return content.toString();
    }

    /**
     * A Fuxi task matches when its full name equals the plan task name or when its text before the
     * first underscore does. For example, plan task "M1" matches "M1_Stg1". A result is returned
     * only when exactly one task matches; no match, several matches, or a null Fuxi job (the
     * parsed-job path) all give null.
     */
    private FuxiTask getFuxiTaskFromPotTask(FuxiJob fuxiJob, String taskName) {
        if (fuxiJob != null) {
            List<FuxiTask> matchTasks = fuxiJob.getTasks().stream().filter(x -> x.getName()
                            .equals(taskName) || x.getName().split("_", 2)[0].equals(taskName))
                    .collect(Collectors.toList());

            if (matchTasks.size() == 1) {
                return matchTasks.get(0);
            }
        }

        return null;
    }

    /**
     * Builds the metric text attached to one operation node. It finds the single matching Fuxi
     * task and then that task's metrics keyed by the operation id, and gives null when any of
     * these is missing or no text was produced.
     */
    private String getOperationMetrics(FuxiJob fuxiJob, String taskName, String operationName) {
        FuxiTask fuxiTask = getFuxiTaskFromPotTask(fuxiJob, taskName);
        if (fuxiTask == null) {
            return null;
        }

        Map<String, TreeSet<MetricInfo>> metrics = fuxiTask.getMetrics();
        if (metrics == null || metrics.get(operationName) == null) {
            return null;
        }

        StringBuffer content = new StringBuffer();
        TreeSet<MetricInfo> opMetrics = metrics.get(operationName);
        // Each MetricInfo becomes one line: its metric id with the operator name removed, then its
        // value keys with only their averages. For example, id "X_stat" with op name "X" and keys
        // rows and ms gives "_stat[rows:a1 ms:a2]".
        if (opMetrics != null && opMetrics.size() > 0) {
            for (MetricInfo metricInfo : opMetrics) {
                content.append(metricInfo.getMetricId().replace(metricInfo.getOpName(), ""));
                content.append("[");

                Map<String, IOStatusInfo> metricValue = metricInfo.getValue();

                // Keys appear in the map's own iteration order.
                String[] keys = metricValue.keySet().toArray(new String[0]);
                for (int i = 0; i < keys.length; i++) {
                    if (i != 0) {
                        content.append(" ");
                    }

                    IOStatusInfo ioStatusInfo = metricValue.get(keys[i]);

                    content.append(keys[i] + ":" + ioStatusInfo.getAvg());
                }

                content.append("]\n");
            }
        }

        if (content.length() != 0) {
            // Every line built above ends in "\n", so this strips only the final one, leaving
            // lines separated but not terminated.
            if (content.lastIndexOf("\n") != -1) {
                content.deleteCharAt(content.lastIndexOf("\n"));
            }

            return content.toString();
        } else {
            return null;
        }
    }

    /**
     * Returns the output schema of an operation as "column : type" lines. Operator kinds are
     * tested in this fixed order and the first one present supplies the schema. An operator of
     * none of these kinds yields an empty string, not null, so callers can always split the
     * result.
     */
    private String getSchemaByOperation(Operation operation) {
        SchemaProtos.Schema schema = null;

        if (operation.getOperator().hasApply()) {
            ApplyProtos.Apply apply = operation.getOperator().getApply();
            schema = apply.getSchema();
        } else if (operation.getOperator().hasBroadcast()) {
            BroadcastProtos.Broadcast broadcast = operation.getOperator().getBroadcast();
            schema = broadcast.getSchema();
        } else if (operation.getOperator().hasBuffer()) {
            BufferProtos.Buffer buffer = operation.getOperator().getBuffer();
            schema = buffer.getSchema();
        } else if (operation.getOperator().hasDataSink()) {
            DataSinkProtos.DataSink dataSink = operation.getOperator().getDataSink();
            schema = dataSink.getSchema();
        } else if (operation.getOperator().hasDataSource()) {
            DataSourceProtos.DataSource dataSource = operation.getOperator().getDataSource();
            schema = dataSource.getSchema();
        } else if (operation.getOperator().hasFilter()) {
            FilterProtos.Filter filter = operation.getOperator().getFilter();
            schema = filter.getSchema();
        } else if (operation.getOperator().hasHashAggregate()) {
            HashAggregateProtos.HashAggregate aggregrate = operation.getOperator().getHashAggregate();
            schema = aggregrate.getSchema();
        } else if (operation.getOperator().hasHashJoin()) {
            HashJoinProtos.HashJoin hashJoin = operation.getOperator().getHashJoin();
            schema = hashJoin.getSchema();
        } else if (operation.getOperator().hasLimit()) {
            LimitProtos.Limit limit = operation.getOperator().getLimit();
            schema = limit.getSchema();
        } else if (operation.getOperator().hasMergeJoin()) {
            MergeJoinProtos.MergeJoin mergeJoin = operation.getOperator().getMergeJoin();
            schema = mergeJoin.getSchema();
        } else if (operation.getOperator().hasMergeSort()) {
            MergeSortProtos.MergeSort sort = operation.getOperator().getMergeSort();
            schema = sort.getSchema();
        } else if (operation.getOperator().hasMetaCollect()) {
            Metacollect.MetaCollect metaCollect = operation.getOperator().getMetaCollect();
            schema = metaCollect.getSchema();
        } else if (operation.getOperator().hasSelect()) {
            SelectProtos.Select select = operation.getOperator().getSelect();
            schema = select.getSchema();
        } else if (operation.getOperator().hasShuffledHashJoin()) {
            Shuffledhashjoin.ShuffledHashJoin shuffledhashjoin = operation.getOperator().getShuffledHashJoin();
            schema = shuffledhashjoin.getSchema();
        } else if (operation.getOperator().hasSortBy()) {
            Sortby.SortBy sortBy = operation.getOperator().getSortBy();
            schema = sortBy.getSchema();
        } else if (operation.getOperator().hasStreamedAggregate()) {
            Streamedaggregate.StreamedAggregate streamedAggregate = operation.getOperator().getStreamedAggregate();
            schema = streamedAggregate.getSchema();
        } else if (operation.getOperator().hasStreamlineRead()) {
            Streamlineread.StreamlineRead streamlineRead = operation.getOperator().getStreamlineRead();
            schema = streamlineRead.getSchema();
        } else if (operation.getOperator().hasStreamlineWrite()) {
            Streamlinewrite.StreamlineWrite streamlineWrite = operation.getOperator().getStreamlineWrite();
            schema = streamlineWrite.getSchema();
        } else if (operation.getOperator().hasUnionAll()) {
            Unionall.UnionAll unionAll = operation.getOperator().getUnionAll();
            schema = unionAll.getSchema();
        } else if (operation.getOperator().hasValues()) {
            ValuesProtos.Values values = operation.getOperator().getValues();
            schema = values.getSchema();
        } else if (operation.getOperator().hasWindow()) {
            WindowProtos.Window window = operation.getOperator().getWindow();
            schema = window.getSchema();
        } else if (operation.getOperator().hasDynamicFilter()) {
            DynamicFilterProtos.DynamicFilter dynamicFilter = operation.getOperator().getDynamicFilter();
            schema = dynamicFilter.getSchema();
        } else if (operation.getOperator().hasDynamicFilterCollect()) {
            DynamicFilterCollectProtos.DynamicFilterCollect dynamicFilterCollect = operation.getOperator().getDynamicFilterCollect();
            schema = dynamicFilterCollect.getSchema();
        }

        return schema != null ? parseSchema(schema) : "";
    }

    /**
     * Collects the schemas that flow from parentTask into task. For each StreamlineRead in task
     * whose parent id names an operation of parentTask, that operation's schema lines are added.
     * The linked set drops repeated lines and keeps first-seen order, so two reads from the same
     * upstream operation list its columns once. Returns null when nothing was collected.
     */
    private String getSchemaBetweenTasks(Task task, Task parentTask) {
        LinkedHashSet<String> schemas = Sets.newLinkedHashSet();

        // Tasks are keyed by operation id, so this key set is the id set of the parent's
        // operations.
        Set<String> parentOperationNames = parentTask.keySet();

        for (Operation operation : task.values()) {
            if (operation.getOperator().hasStreamlineRead()) {
                Streamlineread.StreamlineRead read = operation.getOperator().getStreamlineRead();
                String parentId = read.getParentId();
                if (parentOperationNames.contains(parentId)) {
                    String[] schemaItems = getSchemaByOperation(parentTask.get(parentId)).split("\n");
                    // Blank items are dropped, so an empty schema string adds nothing.
                    schemas.addAll(Arrays.stream(schemaItems).filter(s -> StringUtil.isNotBlank(s)).collect(Collectors.toList()));
                }
            }
        }

        return CollectionsUtil.isEmpty(schemas) ? null : StringUtil.join("\n", schemas);
    }

    /**
     * Emits one "name : type\n" line per column, with the type text produced by PotUtil. A schema
     * with no columns gives an empty string, and null gives null.
     */
    private String parseSchema(SchemaProtos.Schema schema) {
        if (schema != null) {
            StringBuilder content = new StringBuilder();
            List<SchemaProtos.Schema.Columns> columnsList = schema.getColumnsList();
            for (SchemaProtos.Schema.Columns column : columnsList) {
                content.append(column.getReference().getName() + " : " +
                        PotUtil.generateColumnTypeInfo(column.getTypeInfo()) + "\n");
            }
            return content.toString();
        }

        return null;
    }

    /**
     * Builds one job graph. Each task adds a task node and edges from its parent tasks. Each
     * operation inside it adds an operation node whose parent is the task name, edges from parents
     * in the same task, an edge from the upstream operation of a StreamlineRead, and table nodes
     * and edges for table scans and table sinks. With a model present, two later passes put IO
     * figures on edges: summed operation output across tasks first, then task totals for edges
     * that are still empty.
     */
    private JobGraphData.FuxiJobGraphData createPotGraph(Job potJob, String graphId, @Nullable FuxiJob fuxiJob) {
        // A given Fuxi job supplies the graph name; otherwise the plan job name is used.
        String graphName = fuxiJob == null ? potJob.name : fuxiJob.getName();
        JobGraphData.FuxiJobGraphData jobGraphData = new JobGraphData.FuxiJobGraphData(graphId, graphName);
        jobGraphData.setIncludePotPlan(true);
        List<Edge> edges = new ArrayList<>();
        List<Node> nodes = new ArrayList<>();
        for (Task potTask : potJob.values()) {
            Object value = jobGraphDataModel == null ? GraphUtil.createTimeStateModel(potTask.name)
                    : jobGraphDataModel.getValue(graphId, potTask.name);
            // A task with no runtime value from the model is skipped entirely, together with its
            // operations, edges and tables.
            if (value == null) {
                continue;
            }

            // 添加task节点
            NodeType nodeType = jobGraphDataModel == null ? NodeType.FUXI_TTASK
                    : jobGraphDataModel.getType(graphId, potTask.name);
            Node taskNode = new Node(potTask.name, value, nodeType, null);
            // Detail text is set only when exactly one Fuxi task matches this plan task.
            String taskDetailInfo = getTaskDetailInfo(getFuxiTaskFromPotTask(fuxiJob, potTask.name));
            if (taskDetailInfo != null) {
                taskNode.setDetail(taskDetailInfo);
            }

            nodes.add(taskNode);

            // task之间的边
            List<Task> parentTaskList = potTask.getParents();
            // Task-to-task edges start with an empty IOEntity, which the passes below may replace.
            if (CollectionsUtil.isNotEmpty(parentTaskList)) {
                for (Task parentTask : parentTaskList) {
                    // This "parent_child" id format is the one the summed-input pass later matches
                    // on.
                    String edgeId = parentTask.name + "_" + potTask.name;
                    String schema = getSchemaBetweenTasks(potTask, parentTask);
                    edges.add(new Edge(edgeId, parentTask.name, potTask.name, new IOEntity(), schema));
                }
            }


            // A sorted set, so each user language appears once and in order, whatever operation it
            // came from.
            Set<String> userLanguages = new TreeSet<>();

            for (Operation operation : potTask.values()) {
                // 获取 operation 的 metrics
                String metrics = getOperationMetrics(fuxiJob, potTask.name, operation.getId());

                OperationInfo operationInfo = new OperationInfo(operation);

                if (CollectionsUtil.isNotEmpty(operationInfo.getUserLanguages())) {
                    userLanguages.addAll(operationInfo.getUserLanguages().keySet());
                }

                if (metrics != null) {
                    operationInfo.setOperationMetrics(metrics);
                }

                // 添加 operation
                Node node = new Node(operation.getId(), operationInfo, NodeType.OPERATION, potTask.name);
                nodes.add(node);

                // operation 之间的边
                List<Operation> parentList = operation.getParents();

                if (CollectionsUtil.isNotEmpty(parentList)) {
                    for (Operation parentOperation : parentList) {
                        // Only parents inside the same task are linked here; links across tasks
                        // come from the StreamlineRead branch below.
                        if (potTask.get(parentOperation.getId()) != null) {
                            String edgeId = parentOperation.getId() + "_" + operation.getId();
                            String schema = getSchemaByOperation(parentOperation);
                            edges.add(new Edge(edgeId, parentOperation.getId(), operation.getId(), null, schema));
                        }
                    }
                }

                // StreamlineRead 与其上游 operation 之间的边
                if (operation.getOperator().hasStreamlineRead()) {
                    // The upstream operation is searched across the whole job, since a read
                    // normally pulls from another task.
                    String parentId = operation.getOperator().getStreamlineRead().getParentId();
                    Operation parentOperation = getOperationById(parentId, potJob);
                    // If the upstream operation cannot be found, the edge shows the read
                    // operation's own schema instead.
                    Operation schemaOperatoin = parentOperation == null ? operation : parentOperation;
                    String edgeId = parentId + "_" + operation.getId();
                    // The edge value is the model's input IO for this read operation. It stays
                    // null when the model is absent or has no entry for it.
                    Map<String, IOEntity> operationIOEntities = jobGraphDataModel == null ? Maps.newHashMap() :
                            jobGraphDataModel.getOperationIOEntities(graphId, taskNode.getId(), true);
                    IOEntity edgeValue = null;
                    for (Map.Entry<String, IOEntity> entry : operationIOEntities.entrySet()) {
                        if (entry.getKey().equals(operation.getId())) {
                            edgeValue = entry.getValue();
                            break;
                        }
                    }

                    edges.add(new Edge(edgeId, parentId, operation.getId(), edgeValue,
                            getSchemaByOperation(schemaOperatoin)));
                }

                // A table scan adds a table node and two edges to it, one to the task and one to
                // the operation, sharing the same IOEntity object and schema.
                if (operation.getOperator().hasDataSource() && operation.getOperator().getDataSource().hasTableScan()) {
                    InputOutputTable inputTable = new InputOutputTable(true, operation, potTask);
                    nodes.add(new Node(inputTable.id, inputTable, NodeType.ODPS_TABLE, null));
                    String edgeId = inputTable.id + "_" + inputTable.belongedTaskName;
                    // Falls back to a fresh empty IOEntity when no figure is recorded for this
                    // operation.
                    IOEntity operationIOEntity = getOperationIOEntity(graphId, potTask.name, operation.getId(), true);
                    String schema = getSchemaByOperation(operation);
                    edges.add(new Edge(edgeId, inputTable.id, inputTable.belongedTaskName, operationIOEntity, schema));

                    String edgeId2 = inputTable.id + "_" + operation.getId();
                    edges.add(new Edge(edgeId2, inputTable.id, operation.getId(), operationIOEntity, schema));
                }

                // A table sink mirrors the scan case with edges leaving the task and the operation
                // toward the table, using output IO figures.
                if (operation.getOperator().hasDataSink() && operation.getOperator().getDataSink().hasTableSink()) {
                    InputOutputTable outputTable = new InputOutputTable(false, operation, potTask);
                    nodes.add(new Node(outputTable.id, outputTable, NodeType.ODPS_TABLE, null));
                    IOEntity operationIOEntity = getOperationIOEntity(graphId, potTask.name, operation.getId(), false);
                    String edgeId = outputTable.belongedTaskName + "_" + outputTable.id;
                    String schema = getSchemaByOperation(operation);
                    edges.add(new Edge(edgeId, outputTable.belongedTaskName, outputTable.id, operationIOEntity, schema));

                    String edgeId2 = operation.getId() + "_" + outputTable.id;
                    edges.add(new Edge(edgeId2, operation.getId(), outputTable.id, operationIOEntity, schema));
                }
            }

            // Languages are stored on the task's runtime value only for the three value types
            // handled here; any other type ignores them.
            if (CollectionsUtil.isNotEmpty(userLanguages)) {
                if (value instanceof FuxiTaskTimeState) {
                    ((FuxiTaskTimeState) value).setUserLanguages(userLanguages);
                } else if (value instanceof FuxiTask) {
                    ((FuxiTask) value).setUserLanguages(userLanguages);
                } else if (value instanceof StudioJobNodeProgress.Progress) {
                    ((StudioJobNodeProgress.Progress) value).setUserLanguages(userLanguages);
                }
            }
        }

        // Both IO passes depend on the model, so graphs built from a plain job list keep their
        // default edge values.
        if (jobGraphDataModel != null) {
            for (Node node : nodes) {
                // Only task nodes are processed; operation and table nodes are skipped.
                if (node.getNodeType() != NodeType.FUXI_TTASK) {
                    continue;
                }

                // Upstream task name to the summed output of that task's operations feeding this
                // task.
                Map<String, IOEntity> inputTaskEdgesMap = Maps.newHashMap();
                Map<String, IOEntity> operationIOEntities = jobGraphDataModel.getOperationIOEntities(graphId, node.getId(), true);
                // Tasks with no recorded input IO for their operations are left unchanged.
                if (operationIOEntities == null || operationIOEntities.size() == 0) {
                    continue;
                }

                for (Map.Entry<String, IOEntity> entry : operationIOEntities.entrySet()) {
                    // Each input operation id of this task adds the output figures of its source
                    // operations in other tasks to the map.
                    calculateInputTaskEdge(graphId, node.getId(), entry.getKey(), nodes, edges, inputTaskEdgesMap);
                }

                for (Map.Entry<String, IOEntity> inputTaskEdge : inputTaskEdgesMap.entrySet()) {
                    if (inputTaskEdge.getValue() == null) {
                        continue;
                    }

                    // Matches the task-to-task edge created earlier. For example, if operations A
                    // (100 records) and B (50 records) of M1 feed R1, edge "M1_R1" gets 150
                    // records.
                    edges.stream().filter(edge -> edge.getId().equals(inputTaskEdge.getKey() + "_" + node.getId()))
                            .forEach(edge -> edge.setValue(inputTaskEdge.getValue()));
                }
            }

            // calculate task io

            for (Edge groupEdge : edges) {
                // Edges that already carry a non-zero record or byte count are kept; null or
                // all-zero values are filled from task totals when possible.
                IOEntity originalValue = groupEdge.getValue();
                if (originalValue != null && !(originalValue.getRecords() == 0 && originalValue.getBytes() == 0)) {
                    continue;
                }

                IOEntity edgeValue = null;

                // A task total fits an edge only when that edge is the task's only outgoing edge,
                // counting every edge in the list. Otherwise the target's input total is tried,
                // again only with an in-degree of exactly one.
                if (getTaskOutDegree(groupEdge.getFromId(), edges) == 1) {
                    edgeValue = jobGraphDataModel.getTaskOutputIOEntity(graphId, groupEdge.getFromId());
                }

                if (edgeValue == null && getTaskInDegree(groupEdge.getToId(), edges) == 1) {
                    edgeValue = jobGraphDataModel.getTaskInputIOEntity(graphId, groupEdge.getToId());
                }

                if (edgeValue != null) {
                    groupEdge.setValue(edgeValue);
                }
            }
        }

        jobGraphData.setNodes(nodes);
        jobGraphData.setEdges(edges);

        return jobGraphData;
    }

    /**
     * Scans every operation of every task in the job and returns a matching operation, or null if
     * none has the id.
     */
    private Operation getOperationById(String operationId, Job potJob) {
        List<Operation> operations = Lists.newArrayList();
        potJob.values().parallelStream().forEach(task -> task.values().parallelStream().forEach(op -> {
            if (op.getId().equals(operationId)) {
                operations.add(op);
            }
        }));

        return operations.size() > 0 ? operations.get(0) : null;
    }

    /**
     * For SQLRT tasks, a plan whose job name equals the Fuxi job name wins. Otherwise the plan at
     * the same position is used, and null is returned when the list is empty or shorter than index
     * + 1.
     */
    private PlanData getPlanData(String fuxiJobName, int index) {
        if (CollectionsUtil.isEmpty(planDatas)) {
            return null;
        }

        for (PlanData planData : planDatas) {
            if (jobGraphDataModel.isSQLRTTask() && StringUtil.isNotBlank(planData.getJobName()) && planData.getJobName().equals(fuxiJobName)) {
                return planData;
            }
        }

        return planDatas.size() > index ? planDatas.get(index) : null;
    }

    /**
     * Keeps the job name up to and including "SQLRT". For example, "q7SQLRT_job2" gives "q7SQLRT".
     * A name starting with "SQLRT", lacking it, or blank maps to the default id.
     */
    private String genQueryId(PlanData planData) {
        if (StringUtil.isNotBlank(planData.getJobName())) {
            String jobName = planData.getJobName();

            if (jobName.indexOf("SQLRT") > 0) {
                return jobName.substring(0, jobName.indexOf("SQLRT") + "SQLRT".length());
            }
        }
        return DEFAULT_QUERY_ID;
    }

    /**
     * The plan job name is used when not blank, otherwise the index as a string.
     */
    private String genGraphId(PlanData planData, int index) {
        if (StringUtil.isNotBlank(planData.getJobName())) {
            return planData.getJobName();
        }

        return Integer.toString(index);
    }

    private String genGraphId(String jobName) {
        return jobName;
    }

    /**
     * Returns the internal list itself, so changes by the caller are visible here.
     */
    public List<JobGraphData.FuxiJobGraphData> getJobGraphDataList() {
        return jobGraphDataList;
    }

    public List<Edge> getFuxiJobEdges() {
        return fuxiJobEdges;
    }

    /**
     * Looks up the model's input or output figure for one operation of a task. It falls back to a
     * new empty IOEntity when there is no model, no figures for the task, or no entry for the
     * operation.
     */
    private IOEntity getOperationIOEntity(String graphId, String taskName, String operationId, boolean isInput) {
        IOEntity ioEntity = new IOEntity();
        if (jobGraphDataModel == null) {
            return ioEntity;
        }

        Map<String, IOEntity> ioEntities = jobGraphDataModel.getOperationIOEntities(graphId, taskName, isInput);
        if (ioEntities == null || ioEntities.size() == 0) {
            return ioEntity;
        }

        for (Map.Entry<String, IOEntity> entry : ioEntities.entrySet()) {
            if (entry.getKey().equals(operationId)) {
                return entry.getValue();
            }
        }

        return ioEntity;
    }

    /**
     * 计算输入 operation 的IO数据
     */
    private void calculateInputTaskEdge(String graphId, String taskId, String operationId, List<Node> nodes,
                                        List<Edge> edges, Map<String, IOEntity> inputTaskEdgeMap) {
        // Replacing a null map here only affects this call; the sums are not visible to the
        // caller.
        if (inputTaskEdgeMap == null) {
            inputTaskEdgeMap = Maps.newHashMap();
        }
        // Each edge ending at the operation is followed back to its source node, whose parent
        // field names the task that owns it.
        for (Edge edge : edges) {
            if (operationId.equals(edge.getToId())) {
                String fromOperationId = edge.getFromId();
                String taskName = getOperationParent(fromOperationId, nodes);
                // Task and table nodes have no parent, and sources in the same task are internal,
                // so neither adds to the input of this task.
                if (StringUtil.isBlank(taskName) || taskName.equals(taskId)) {
                    continue;
                }

                if (inputTaskEdgeMap.get(taskName) == null) {
                    inputTaskEdgeMap.put(taskName, new IOEntity());
                }

                // The source operation's output figures are added to its task's running total,
                // with records and bytes summed separately.
                IOEntity outputOperationIOEntity = getOperationIOEntity(graphId, taskName, fromOperationId,false);

                IOEntity currentInputValue = inputTaskEdgeMap.get(taskName);
                currentInputValue.setRecords(currentInputValue.getRecords() + outputOperationIOEntity.getRecords());
                currentInputValue.setBytes(currentInputValue.getBytes() + outputOperationIOEntity.getBytes());

                inputTaskEdgeMap.put(taskName, currentInputValue);
            }
        }
    }

    /**
     * Returns the parent field of the first node with this id, which is the owning task name for
     * operation nodes. Returns null if no node has the id.
     */
    private String getOperationParent(String operationId, List<Node> nodes) {
        for (Node node : nodes) {
            if (operationId.equals(node.getId())) {
                return node.getParent();
            }
        }

        return null;
    }

    private long getTaskOutDegree(String taskName, List<Edge> groupEdges) {
        return getTaskDegree(taskName, groupEdges, false);
    }

    private long getTaskInDegree(String taskName, List<Edge> groupEdges) {
        return getTaskDegree(taskName, groupEdges, true);
    }

    /**
     * Counts edges whose target (in-degree) or source (out-degree) equals the given id, over the
     * whole edge list. A null or empty id gives 0.
     */
    private long getTaskDegree(String taskName, List<Edge> groupEdges, boolean isInDegree) {
        if (StringUtil.isNullOrEmpty(taskName)) {
            return 0;
        }

        long degree = 0;
        for (Edge groupEdge : groupEdges) {
            if (isInDegree) {
                if (groupEdge.getToId().equals(taskName)) {
                    degree++;
                }
            } else {
                if (groupEdge.getFromId().equals(taskName)) {
                    degree++;
                }
            }
        }

        return degree;
    }
}
