/*
 * Static helpers that turn a job instance's metadata, queue state and task-detail JSON into the
 * display models the studio shows: basic instance data, timeline and scatter analysis data, a
 * single-node DDL graph and Swing table rows, along with formatters for times, durations, CPU,
 * memory and IO. The usual path is createBasicDataModel, then loadInstanceBasicData to fill the
 * remaining fields and queue info, then loadInstanceDetail2FromServer to read and normalise the
 * task detail, whose jobs feed buildAnalysisData. Server timestamps are handled as epoch seconds
 * and multiplied by 1000 wherever timeline models need milliseconds. The only shared state is the
 * static constants: the Gson instance, the Jackson reader and the colour palette.
 */
package com.aliyun.odps.studio.component.util;

import alsario.odps.datatask.Datatask;

import com.alibaba.fastjson.JSONArray;
import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.compiler.DataJobCodeOutput;
import com.aliyun.odps.studio.account.InnerUserInfo;
import com.aliyun.odps.studio.InnerUserInfoService;
import com.aliyun.odps.studio.common.StudioOdpsInfo;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.ide.StudioLogger;
import com.aliyun.odps.studio.job.analysis.AnalysisData;
import com.aliyun.odps.studio.job.analysis.FuxiInstanceScatterData;
import com.aliyun.odps.studio.job.detail.FuxiInstance;
import com.aliyun.odps.studio.job.graph.model.DdlNode;
import com.aliyun.odps.studio.job.graph.model.JobGraphData;
import com.aliyun.odps.studio.job.graph.model.Node;
import com.aliyun.odps.studio.job.graph.model.NodeType;
import com.aliyun.odps.studio.job.info.FuxiJob;
import com.aliyun.odps.studio.job.info.FuxiTask;
import com.aliyun.odps.studio.job.info.IODetail;
import com.aliyun.odps.studio.job.info.IOInfo;
import com.aliyun.odps.studio.job.info.InstanceBasicData;
import com.aliyun.odps.studio.job.info.InstanceQueueInfo;
import com.aliyun.odps.studio.job.info.JSonSummaryParser;
import com.aliyun.odps.studio.job.info.JobSubStatus;
import com.aliyun.odps.studio.job.info.OdpsTaskDetail;
import com.aliyun.odps.studio.job.info.OperatorMetric;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.QueueingInfoEx;
import com.aliyun.odps.studio.job.odps.TaskEx;
import com.aliyun.odps.studio.job.odps.TaskStatusEx;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.studio.job.odps.server.OfflineLogviewInstance;
import com.aliyun.odps.studio.job.timeline.FuxiInstanceTimelineData;
import com.aliyun.odps.studio.job.timeline.FuxiTaskTimelineData;
import com.aliyun.odps.studio.job.timeline.TimelineData;
import com.aliyun.odps.studio.project.odps.Endpoint;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.utils.StringUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.module.afterburner.AfterburnerModule;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.primitives.Ints;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.protobuf.CodedInputStream;

import java.awt.Desktop;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang.time.DurationFormatUtils;

public class InstanceUtil {
    /**
     * Resolved once when the class is initialised, so the studio manager must already be able to
     * supply a logger by the time any helper here is first used.
     */
    private static final StudioLogger LOG = StudioManager.getInstance().getStudioLogger();

    /**
     * Fields marked with SerializeIgnore are left out of JSON through MyExclusionStrategy; no
     * whole classes are skipped.
     */
    public static final Gson GSON = new GsonBuilder()
            .setExclusionStrategies(new MyExclusionStrategy()).create();
    /**
     * Returned by getCostCpu and getCostMem when their input is null.
     */
    public static final String NULL_PLACE_HOLDER = "N/A";
    /**
     * Shown in task table cells for a missing name or status, and used by the time formatters that
     * return "-".
     */
    public static final String INVALID_VALUE = "-";
    public static final Double INVALID_DOUBLE = Double.valueOf(0);

    /**
     * Forty timeline colours; buildAnalysisData picks COLOR_PAD[i % 40], so the 41st task reuses
     * the first colour, and index 0 also colours the Preparing row.
     */
    private static final String[] COLOR_PAD = {"#008800", "#00DDDD", "#888800", "#FFA488", "#008B8B",
            "#FF7F50", "#9ACD32", "#808000", "#6495ED", "#FF00FF",
            "#A9A9A9", "#8B008B", "#8FBC8F", "#2F4F4F", "#FF1493",
            "#1E90FF", "#FFD700", "#ADFF2F", "#ADD8E6", "#FAFAD2",
            "#8470FF", "#FF4500", "#D02090", "#FFB90F", "#EEE685",
            "#DCDCDC", "#CAFF70", "#C67171", "#C1FFC1", "#9BCD9B",
            "#96CDCD", "#8DB6CD", "#1C86EE", "#FFEC8B", "#FFAEB9",
            "#FFE1FF", "#EE6A50", "#CDC673", "#B4EEB4", "#8B475D"};

    /**
     * Shared array returned by parseIpPath for unusable input; writing into it would change what
     * every later failed parse returns.
     */
    public static final String[] EMPTY_IP_PATH = {"", ""};

    /**
     * Built once with Afterburner and reused; it reads the top-level JSON object into a map from
     * detail kind to OdpsTaskDetail, and Jackson readers are immutable, so concurrent calls can
     * share it.
     */
    private static final ObjectReader OBJECT_READER = new ObjectMapper().registerModule(new AfterburnerModule())
            .readerFor(new TypeReference<Map<String, OdpsTaskDetail>>() {});

    /**
     * Decodes the protobuf DataTask held in the compiler output's code bytes; malformed bytes
     * surface as an IOException from parseFrom.
     */
    public static Datatask.DataTask loadDataTask(DataJobCodeOutput codeOutput) throws IOException {
        CodedInputStream s = CodedInputStream.newInstance(codeOutput.getCode().toByteArray());
        s.setRecursionLimit(4096);
        // The later call replaces the 4096 limit, so nesting up to 64 << 20 = 67,108,864 levels is
        // accepted.
        s.setRecursionLimit(64 << 20);
        return Datatask.DataTask.parseFrom(s);
    }

    /**
     * Copies id, project, owner, status and start time from the instance and the endpoint from the
     * project, then derives end time, latency and task type; a failure while reading task data is
     * only logged, so a partly filled model is still returned.
     */
    public static InstanceBasicData createBasicDataModel(InstanceEx instanceEx, StudioOdpsProject odpsProject) {
        InstanceBasicData data = new InstanceBasicData();
        data.setId(instanceEx.getId());
        data.setProjectName(instanceEx.getProject());
        data.setEndPoint(odpsProject.getProjectAccess().getRealEndPoint());
        data.setUserName(instanceEx.getOwner());
        data.setStatus(instanceEx.getStatus());
        data.setStartTime(instanceEx.getStartTime());

        // setEndTime reads the start time set just above to compute latency, so it has to run
        // after setStartTime.
        setEndTime(data, instanceEx);
        try {
            String taskName = instanceEx.getTaskName();
            data.setTaskName(taskName);
            // The task type is looked up in the task status map keyed by task name; a blank name
            // or a missing entry leaves the type unset.
            if (StringUtil.isNotBlank(taskName)) {
                TaskStatusEx taskStatus = instanceEx.getTaskStatus().get(taskName);
                if (null != taskStatus) {
                    data.setTaskType(taskStatus.getType());
                }
            }
        } catch (StudioOdpsException e) {
            LOG.error(InstanceUtil.class, "get instance basic data failed", e);
        }

        return data;
    }

    /**
     * Fills only fields that are still null, so values from createBasicDataModel survive, except
     * that status and task type are overwritten from the task status and queue info is always
     * reloaded; exceptions from those lookups propagate to the caller.
     */
    public static void loadInstanceBasicData(InstanceBasicData data, InstanceEx instanceEx) throws Exception{
        // For internal production endpoints, an owner name carrying this prefix is swapped for the
        // staff nickname when the lookup returns a non-negative staff number; otherwise the name
        // is kept.
        if (Endpoint.isInternalProd(instanceEx.getEndPoint())
                && StringUtils.isNotBlank(data.getUserName())
                && data.getUserName().startsWith("ALIYUN$")) {
            InnerUserInfo userInfo = InnerUserInfoService.getInstance().getUserByAliyunAccount(data.getUserName());
            if (userInfo.getStaffNo() >= 0) {
                data.setUserName(userInfo.getStaffNickName());
            }
        }

        if (data.getName() == null) {
            data.setName(instanceEx.getJobName());
        }
        if (data.getTaskName() == null) {
            String taskName = instanceEx.getTaskName();
            data.setTaskName(taskName);
        }

        // The task-level status replaces the instance-level status copied earlier.
        if (data.getTaskName() != null) {
            TaskStatusEx taskStatus = instanceEx.getTaskStatus().get(data.getTaskName());
            if (null != taskStatus) {
                data.setStatus(taskStatus.getStatus());
                data.setTaskType(taskStatus.getType());
            }
        }

        if (data.getPriority() == null) {
            // Priority is stored as text, so the numeric priority is converted with
            // String.valueOf.
            data.setPriority(String.valueOf(instanceEx.getPriority()));
        }

        // Has no effect when an end time is already present, so latency is computed only once per
        // model.
        setEndTime(data, instanceEx);
        setQueueInfo(data, instanceEx);
    }

    /**
     * Runs only while the end time is null; a missing or non-positive end is replaced by now for
     * the latency only, so a running instance shows elapsed time. Example: start 10:00:00, no end,
     * now 10:02:30 gives 150000 ms / 1000 = 150 seconds, with leftover milliseconds truncated.
     */
    private static void setEndTime(InstanceBasicData data, InstanceEx instanceEx) {
        if (data.getEndTime() == null) {
            Date end = instanceEx.getEndTime();
            data.setEndTime(end);
            long latency = getNotNullDate(end).getTime() - data.getStartTime().getTime();
            data.setLatency(latency / 1000);
        }
    }

    /**
     * Builds an InstanceQueueInfo from the queueing properties and copies executor host, cluster
     * name and sub-status list onto the basic data as well; errors from getQueueingInfo propagate.
     */
    private static void setQueueInfo(InstanceBasicData data, InstanceEx instanceEx) throws StudioOdpsException {
        InstanceQueueInfo result = new InstanceQueueInfo();
        QueueingInfoEx queueInfo = instanceEx.getQueueingInfo();
        result.setInstId(instanceEx.getId());
        result.setEndpoint(instanceEx.getEndPoint());
        result.setProjectName(instanceEx.getProject());

        Integer position = queueInfo.getProperty("waitPos", Integer.class);
        // Only values in [0, 100000) are kept; for example -1 or 100000 become null so the UI
        // shows nothing rather than a bogus number. Priority below gets the same range check.
        result.setQueuePosition(position != null && position < 100000 && position >= 0 ? position : null);

        Integer priority = queueInfo.getProperty("priority", Integer.class);
        result.setPriority(priority != null && priority < 100000 && priority >= 0 ? priority : null);
        result.setExecutorHost(queueInfo.getProperty("executorHost", String.class));
        result.setClusterName(queueInfo.getProperty("clusterName", String.class));
        result.setQuotaGroupId(queueInfo.getProperty("quotaGroup", String.class));

        // When either the quota group or the cluster is missing, both are derived instead from the
        // quotaIndex property.
        if (result.getQuotaGroupId() == null || result.getClusterName() == null) {
            result.setByQuotaIndex(queueInfo.getProperty("quotaIndex", String.class));
        }

        result.setStatus(queueInfo.getStatus());

        JSONArray jsonArray = queueInfo.getProperty("subStatusHistory", JSONArray.class);
        result.setSubStatusList(getSubStatusHistories(jsonArray));

        data.setQueueInfo(result);
        data.setExecutorHost(result.getExecutorHost());
        data.setClusterName(result.getClusterName());
        data.setSubStatusList(result.getSubStatusList());
    }

    /**
     * Returns null, not an empty list, for a null or empty array. Each entry's duration is the
     * next entry's start minus its own, in seconds, and is set only when positive; the last entry
     * gets none. Example: starts 12:00:00, 12:00:05, 12:00:20 give durations 5, 15 and unset.
     */
    public static List<StudioOdpsInfo.SubStatus> getSubStatusHistories(JSONArray jsonArray) {
        if (null == jsonArray || jsonArray.size() <= 0) {
            return null;
        }
        List<StudioOdpsInfo.SubStatus> statusHistory = new ArrayList<>();
        long mevent = 0;
        long next = 0;
        for (int i = 0; i < jsonArray.size(); i++) {
            JobSubStatus statusItem = jsonArray.getObject(i, JobSubStatus.class);
            if (i < jsonArray.size() - 1) {
                JobSubStatus nextStatusItem = jsonArray.getObject(i + 1, JobSubStatus.class);
                mevent = TimeUtil.zoneTimeToSecond(statusItem.getStartTime());
                next = TimeUtil.zoneTimeToSecond(nextStatusItem.getStartTime());
                if (next > mevent) {
                    statusItem.setDuration(next - mevent);
                }
            }
            statusHistory.add(statusItem);
        }
        return statusHistory;
    }

    /**
     * Offline logview instances carry their script directly; live instances rebuild it from the
     * first task as an optional "-- comment" line followed by the command text. If the tasks
     * cannot be fetched the failure is logged and an empty string is returned.
     */
    public static String getScriptFromInstance(InstanceEx instance) {
        if (instance instanceof OfflineLogviewInstance) {
            return ((OfflineLogviewInstance)instance).getTaskScript();
        } else {
            StringBuilder buf = new StringBuilder();
            List<TaskEx> tasks = null;
            try {
                tasks = instance.getTasks();
            } catch (StudioOdpsException e) {
                LOG.error(InstanceUtil.class, "getTasks fail", e);
            }
            if (CollectionsUtil.isNotEmpty(tasks)) {
                String comment = tasks.get(0).getComment();
                if (null != comment) {
                    buf.append("-- ").append(comment).append(System.lineSeparator());
                }

                String command = tasks.get(0).getCommandText();
                if (null != command) {
                    buf.append(command);
                }
            }
            return buf.toString();
        }
    }

    /**
     * Returns null when the task name is blank or the JSON has no "mapReduce" entry. Bytes that
     * fail to deserialize are logged and rethrown as IllegalArgumentException whose message is the
     * raw JSON text, decoded with the platform default charset.
     */
    public static OdpsTaskDetail loadInstanceDetail2FromServer(InstanceEx instance) throws StudioOdpsException, IllegalArgumentException {
        OdpsTaskDetail taskDetail = null;
        String taskName = instance.getTaskName();
        if (StringUtil.isNotBlank(taskName)) {
            byte[] jsonBytes = instance.getTaskDetailJson2ForBytes(taskName);
            Map<String, OdpsTaskDetail> mapData;
            try {
                mapData = OBJECT_READER.readValue(jsonBytes);
            } catch (Exception e) {
                StudioManager.getInstance().getStudioLogger().warn(
                        InstanceUtil.class,
                        String.format("deserialize task detail failed, error: %s", e.getMessage()), e
                );
                throw new IllegalArgumentException(new String(jsonBytes));
            }
            if (null != mapData && mapData.get("mapReduce") != null) {
                taskDetail = mapData.get("mapReduce");
                // Times are normalised to seconds before the JSON summary is parsed into the
                // detail.
                uniformTaskDetailTime(taskDetail);
                try {
                    // A summary parse failure is only logged, so the detail is still returned
                    // without whatever the summary would have added.
                    JSonSummaryParser.parse(taskDetail);
                } catch (Exception e) {
                    StudioManager.getInstance().getStudioLogger().warn(
                            InstanceUtil.class,
                            String.format("parse task detail from json summary failed, error: %s", e.getMessage()), e
                    );
                }
            }
        }
        return taskDetail;
    }

    /**
     * Converts start and end times of every task, instance and instance history entry to seconds
     * with TimeUtil.convertToSecond, walking the nested lists with parallel streams; each element
     * writes only its own fields. Every nested list must be non-null.
     */
    public static void uniformTaskDetailTime(OdpsTaskDetail odpsTaskDetail) {
        odpsTaskDetail.getJobs().parallelStream().forEach(fuxiJob -> {
            fuxiJob.getTasks().parallelStream().forEach(fuxiTask -> {
                fuxiTask.setStartTime(TimeUtil.convertToSecond(fuxiTask.getStartTime()));
                fuxiTask.setEndTime(TimeUtil.convertToSecond(fuxiTask.getEndTime()));
                fuxiTask.getInstances().parallelStream().forEach(fuxiInstance -> {
                    fuxiInstance.setStartTime(TimeUtil.convertToSecond(fuxiInstance.getStartTime()));
                    fuxiInstance.setEndTime(TimeUtil.convertToSecond(fuxiInstance.getEndTime()));
                    fuxiInstance.getHistory().parallelStream().forEach(fuxiInstanceHistory -> {
                        fuxiInstanceHistory.setStartTime(TimeUtil.convertToSecond(fuxiInstanceHistory.getStartTime()));
                        fuxiInstanceHistory.setEndTime(TimeUtil.convertToSecond(fuxiInstanceHistory.getEndTime()));
                    });
                });
            });
        });
    }

    /**
     * True as soon as one output has a null type or a type equal to TABLE_SINK ignoring case; a
     * null or empty list gives false. This is the same filter getOutputTables uses.
     */
    public static boolean hasTableSink(List<IOInfo> outputs) {
        if (CollectionsUtil.isNotEmpty(outputs)) {
            for (IOInfo item : outputs) {
                if (item.getType() == null || "TABLE_SINK".equalsIgnoreCase(item.getType())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Maps each output identifier to its partition keys; an output without partitions is stored
     * with a null key so its table still appears. Repeated identifier-key pairs collapse into one
     * entry, and the list itself must be non-null.
     */
    public static SetMultimap<String, String> buildOutputTable(List<IOInfo> outputTableList) {
        SetMultimap<String, String> multimap = HashMultimap.create();
        for (IOInfo item : outputTableList) {
            List<IODetail> partitions = item.getPartitionList();

            if (partitions != null && !partitions.isEmpty()) {
                for (IODetail partition : partitions) {
                    multimap.put(item.getIdentifier(), partition.getKey());
                }
            } else { // if no partitions key is null
                multimap.put(item.getIdentifier(), null);
            }
        }

        return multimap;
    }

    /**
     * Row 0 supplies the column headers and sets the column count; later rows become data rows. An
     * empty list throws IndexOutOfBoundsException at content.get(0).
     */
    public static DefaultTableModel createResultTableModel(ArrayList<String[]> content) {
        DefaultTableModel model = new DefaultTableModel();
        model.setColumnCount(content.get(0).length);

        for (int i = 0; i < content.size(); ++i) {
            if (i == 0) {
                model.setColumnIdentifiers(content.get(i));
            } else {
                model.addRow(content.get(i));
            }
        }

        return model;
    }

    /**
     * Works in two modes. For session tasks, tasks are grouped per job in a map, only the last
     * job's instances go into the scatter data and the last job is preselected. Otherwise tasks
     * form one flat list, preceded by a Preparing row built from the queue sub-status history, and
     * every instance is scattered. Timeline bounds come from the basic data, with missing times
     * replaced by now.
     */
    public static AnalysisData buildAnalysisData(InstanceBasicData basicData, InstanceEx instanceEx, List<FuxiJob> jobs) {
        boolean isLatencyTask = basicData.isSession() ;

        List<FuxiTaskTimelineData> allTasks = new ArrayList<>();
        Map<String, List<FuxiTaskTimelineData>> jobTaskDataMap = new HashMap<>();
        List<FuxiInstanceScatterData> scatterDataList = new ArrayList<>();

        // Colour index; outside session mode it is advanced once so index 0 stays reserved for the
        // Preparing row even when that row is not added.
        int i = 0;
        if (!isLatencyTask) {
            // Queue info is reloaded when no sub-status history is present; a failure is logged
            // and the timeline is built without a Preparing row.
            if (CollectionsUtil.isEmpty(basicData.getSubStatusList())) {
                try {
                    setQueueInfo(basicData, instanceEx);
                } catch (Exception e) {
                    LOG.error(InstanceUtil.class, "setQueueInfo failed", e);
                }
            }
            if (CollectionsUtil.isNotEmpty(basicData.getSubStatusList())) {
                allTasks.add(transformWaitingStateToTaskData(basicData.getSubStatusList()));
            }
            ++i;
        }

        // Task names get a job prefix when there is more than one job, except when there are
        // exactly two jobs and at least one name contains "merge". Example: two jobs with one
        // named "..._merge" gives no prefix; three jobs always give prefixes.
        boolean addJobNamePrefix = jobs.size() > 1 && !(jobs.size() == 2 && jobs.stream().filter(item -> item.getName().contains("merge")).count() > 0);
        for (int j = 0; j < jobs.size(); j++) {
            FuxiJob job = jobs.get(j);
            for (FuxiTask task : job.getTasks()) {
                FuxiTaskTimelineData taskTimeline = buildTaskTimeline(task, job.getName(), addJobNamePrefix, COLOR_PAD[i++%40]);
                List<FuxiInstanceTimelineData> instanceTimelineList = new ArrayList<>();
                for (FuxiInstance instance : task.getInstances()) {
                    // task未结束时, 用当前时间表示未完成instance的结束时间，主要用来展示时间间隔
                    FuxiInstanceTimelineData instanceTimeline = buildInstanceTimeline(instance, taskTimeline.geteT());
                    instanceTimelineList.add(instanceTimeline);

                    // scatter for this fuxijob
                    if (isLatencyTask && j != jobs.size() - 1) {
                        continue;
                    }
                    FuxiInstanceScatterData scatterData = buildScatterData(taskTimeline, instanceTimeline, instance);
                    scatterDataList.add(scatterData);
                }
                taskTimeline.setInstances(instanceTimelineList);
                taskTimeline.setCount(instanceTimelineList.size());
                allTasks.add(taskTimeline);
            }

            if (isLatencyTask) {
                // The collected list is handed to the map and replaced, so each job's entry holds
                // only its own tasks; a repeated job name overwrites the earlier entry.
                jobTaskDataMap.put(job.getName(), allTasks);
                allTasks = new ArrayList<>();
            }
        }

        // timeline data
        TimelineData timelineData = new TimelineData();
        timelineData.setStartTime(getNotNullDate(basicData.getStartTime()).getTime());
        timelineData.setEndTime(getNotNullDate(basicData.getEndTime()).getTime());
        timelineData.setTaskType(basicData.getTaskType());
        if (isLatencyTask) {
            timelineData.setTaskTimelineMap(jobTaskDataMap);
            if (CollectionsUtil.isNotEmpty(jobs)) {
                timelineData.setSelectedFuxiJobName(jobs.get(jobs.size()-1).getName());
            }
        } else {
            timelineData.setTaskTimelineList(allTasks);
        }

        AnalysisData result = new AnalysisData();
        result.setTimelineData(timelineData);
        result.setScatterData(scatterDataList);
        return result;
    }

    /**
     * Derives a sort key from the digits after a leading M, R or J, up to the first underscore:
     * "M1_Stg1" gives 1, "R12" gives 12, "J3_1_2" gives 3. Unparsable names, other prefixes and
     * "MergeTask" get 999999. The task name must be non-empty because of charAt(0).
     */
    private static FuxiTaskTimelineData buildTaskTimeline(FuxiTask task, String jobName, boolean addJobNamePrefix, String color) {
        FuxiTaskTimelineData taskTimeline = new FuxiTaskTimelineData();
        taskTimeline.setJobName(jobName);
        taskTimeline.setTaskName(task.getName());
        taskTimeline.setTaskDisplayName(addJobNamePrefix && !task.getName().equals("MergeTask") ? shortenFuxiJobName(jobName) + "/" + task.getName() : task.getName());
        char first = task.getName().charAt(0);
        if (!task.getName().equals("MergeTask") && (first == 'M' || first == 'R' || first == 'J')) {
            int idx = task.getName().indexOf('_');
            String numStr = idx > 0 ? task.getName().substring(1, idx) : task.getName().substring(1);
            Integer sortKey = Ints.tryParse(numStr);
            taskTimeline.setSortKey(sortKey == null ? 999999 : sortKey);
        } else {
            taskTimeline.setSortKey(999999);
        }
        // Task times arrive in seconds and are stored in milliseconds; a null or zero time becomes
        // the current time so the bar is still drawn.
        taskTimeline.setsT(task.getStartTime() != null && task.getStartTime() != 0 ? task.getStartTime() * 1000 : new Date().getTime());
        taskTimeline.seteT(task.getEndTime() != null && task.getEndTime() != 0 ? task.getEndTime() * 1000 : new Date().getTime());
        taskTimeline.setColor(color);
        taskTimeline.setStatus(task.getStatus());
        return taskTimeline;
    }

    private static FuxiInstanceTimelineData buildInstanceTimeline(FuxiInstance instance, Long taskEndTime) {
        FuxiInstanceTimelineData instanceTimeline = new FuxiInstanceTimelineData();
        // Keeps only the text after the last '/', as long as a slash appears after position 0; for
        // example "a/b/M1#0_0" becomes "M1#0_0".
        instanceTimeline.setId(instance.getId().indexOf('/') > 0 ? instance.getId().substring(instance.getId().lastIndexOf('/') + 1) : instance.getId());
        instanceTimeline.setsT(instance.getStartTime() != null && instance.getStartTime() != 0 ? instance.getStartTime() * 1000 : new Date().getTime());
        // task未结束时, 用当前时间表示未完成instance的结束时间，主要用来展示时间间隔
        Long instEndTime = instance.getEndTime();
        if (instEndTime != null && instEndTime != 0) {
            instEndTime = instEndTime * 1000;
        } else if ("INTERRUPTED".equalsIgnoreCase(instance.getStatus())) {
            instEndTime = instanceTimeline.getsT() + 10L;
        } else {
            instEndTime = taskEndTime;
        }
        instanceTimeline.seteT(instEndTime);
        instanceTimeline.setCount(instance.getInputRecords());
        instanceTimeline.setStatus(instance.getStatus());
        return instanceTimeline;
    }

    /**
     * Latency is the millisecond span divided by 1000 and truncated to whole seconds, and byte
     * counts are turned into KB by integer division, so 1536 bytes gives 1. Colour and task name
     * come from the task timeline so points match their bars.
     */
    private static FuxiInstanceScatterData buildScatterData(FuxiTaskTimelineData taskTimeline, FuxiInstanceTimelineData instanceTimeline, FuxiInstance instance) {
        FuxiInstanceScatterData scatterData = new FuxiInstanceScatterData();
        scatterData.setJobName(taskTimeline.getJobName());
        scatterData.setId(instanceTimeline.getId());
        scatterData.setsT(instanceTimeline.getsT());
        scatterData.seteT(instanceTimeline.geteT());
        scatterData.setLatency((scatterData.geteT() - scatterData.getsT()) / 1000);
        scatterData.setColor(taskTimeline.getColor());
        scatterData.setTName(taskTimeline.getTaskName());
        scatterData.setInBytes(instance.getInputBytes() / 1024);
        scatterData.setOutBytes(instance.getOutputBytes() / 1024);
        scatterData.setInRecords(instance.getInputRecords());
        scatterData.setOutRecords(instance.getOutputRecords());
        scatterData.setFuxiInstance(instance);
        return scatterData;
    }

    /**
     * Used by GSON to drop annotated fields while never skipping whole classes.
     */
    public static class MyExclusionStrategy implements ExclusionStrategy {
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }

        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(SerializeIgnore.class) != null;
        }
    }

    /**
     * Runtime retention is required, otherwise getAnnotation in shouldSkipField would never find
     * the marker and nothing would be excluded.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD })
    public @interface SerializeIgnore {}

    /**
     * Builds the Preparing row. Each sub-status becomes a WAITING bar from its own start to the
     * next entry's start, and the last one ends now; the row starts at the first entry. An entry
     * with code 1250 sets the row's end to that entry's start and stops the loop, so it and later
     * entries get no bar. The row's end is set only when that code appears.
     */
    private static FuxiTaskTimelineData transformWaitingStateToTaskData(List<StudioOdpsInfo.SubStatus> subStatusList) {
        FuxiTaskTimelineData prepare = new FuxiTaskTimelineData();
        prepare.setTaskName("Preparing");
        prepare.setTaskDisplayName("Preparing");
        prepare.setStatus("WAITING");
        prepare.setColor(COLOR_PAD[0]);
        prepare.setSortKey(0);

        for (int i = 0; i < subStatusList.size(); i++) {
            StudioOdpsInfo.SubStatus subStatus = subStatusList.get(i);
            long startTime = TimeUtil.zoneTimeToSecond(subStatus.getStartTime())*1000;
            long endTime = i < subStatusList.size() - 1 ?
                    TimeUtil.zoneTimeToSecond(subStatusList.get(i + 1).getStartTime()) * 1000 :
                    LocalDateTime.now().toEpochSecond(OffsetDateTime.now().getOffset()) * 1000 ;
            if (i == 0) {
                prepare.setsT(startTime);
            }
            if (subStatus.getCode() == 1250) {
                prepare.seteT(startTime);
                break;
            }

            FuxiInstanceTimelineData fuxiInstance = new FuxiInstanceTimelineData();
            fuxiInstance.setId(subStatus.getDescription());
            fuxiInstance.setsT(startTime);
            fuxiInstance.seteT(endTime);
            fuxiInstance.setStatus("WAITING");

            List<FuxiInstanceTimelineData> fuxiInstancesList = prepare.getInstances() ;
            if (null == fuxiInstancesList) {
                fuxiInstancesList = new ArrayList<>();
                prepare.setInstances(fuxiInstancesList);
            }
            fuxiInstancesList.add(fuxiInstance);
        }
        return prepare;
    }

    /**
     * Keeps the suffix starting at the last "job"; a name where "job" is absent or only at index 0
     * is returned unchanged. Example: "x_y_job_0" gives "job_0".
     */
    private static String shortenFuxiJobName(String fullName) {
        if (null != fullName) {
            int i = fullName.lastIndexOf("job");
            if (i > 0) {
                return fullName.substring(i);
            }
        }
        return fullName;
    }

    /**
     * Builds a graph with one job, id "0", holding a single DDL node and no edges. The start time
     * must be non-null, while a null or negative end time is stored as 0 in both the node and the
     * graph.
     */
    public static JobGraphData buildJobGraphData(InstanceBasicData basicData, String title, String ddlDetailInfo, String sqlText) {
        JobGraphData jobGraphData = new JobGraphData();
        List<JobGraphData.FuxiJobGraphData> fuxiJobGraphDataList = Lists.newArrayList();

        JobGraphData.FuxiJobGraphData fuxiJobGraphData = new JobGraphData.FuxiJobGraphData("0", "DDL Graph");

        DdlNode value = new DdlNode();
        value.setId(title);
        value.setDdlDetailInfo(ddlDetailInfo);
        value.setDdlScript(sqlText);
        value.setTaskStatus(basicData.getStatus());
        long startTime = basicData.getStartTime().getTime();
        value.setStartTime(startTime);
        long endTime = basicData.getEndTime() == null ? 0 : basicData.getEndTime().getTime();
        if (endTime < 0) {
            endTime = 0;
        }
        value.setEndTime(endTime);

        Node ddlNode = new Node("ddl_node", value, NodeType.DDL_NODE, null);
        List<Node> nodes = Lists.newArrayList();
        nodes.add(ddlNode);

        fuxiJobGraphData.setNodes(nodes);
        fuxiJobGraphData.setIncludePotPlan(false);
        fuxiJobGraphData.setEdges(Lists.newArrayList());

        fuxiJobGraphDataList.add(fuxiJobGraphData);
        jobGraphData.setFuxiJobGraphDatas(fuxiJobGraphDataList);
        jobGraphData.setFuxiJobEdges(Lists.newArrayList());
        jobGraphData.setStatus(basicData.getStatus());
        jobGraphData.setInstanceStartTime(startTime);
        jobGraphData.setInstanceEndTime(endTime);
        return jobGraphData;
    }

    /**
     * Produces one row per task in a fixed column order: name, "fatal/total" instances (for
     * example "2/10"), input and output records and bytes, status, progress, formatted start and
     * end, and an HH:mm:ss duration or "-".
     */
    public static Vector<Vector<Object>> buildTaskTableData(FuxiJob fuxiJob) {
        Vector<Vector<Object>> tableData = new Vector<>();
        for (FuxiTask task : fuxiJob.getTasks()) {
            Vector<Object> v = new Vector<>();
            v.add(task.getName() != null ? task.getName() : INVALID_VALUE);
            v.add(task.getFatalInstanceCount() + "/" + task.getInstanceCount());
            v.add(task.getInputRecords());
            v.add(task.getOutputRecords());
            v.add(task.getInputBytes());
            v.add(task.getOutputBytes());
            v.add(StringUtil.isNotBlank(task.getStatus()) ? task.getStatus() : INVALID_VALUE);
            v.add(task.getProgress());
            v.add(getStrTime(task.getStartTime()));
            v.add(getStrTime(task.getEndTime()));
            v.add(getDuration(task.getStartTime(), task.getEndTime()));
            tableData.add(v);
        }
        return tableData;
    }

    /**
     * Returns the first task whose name equals the given one exactly, or null; each task in the
     * list must have a non-null name.
     */
    public static FuxiTask getFuxiTaskFromList(List<FuxiTask> tasks, String name) {
        if (CollectionsUtil.isNotEmpty(tasks)) {
            for (FuxiTask fuxiTask : tasks) {
                if (fuxiTask.getName().equals(name)) {
                    return fuxiTask;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first metric with an exactly matching id, or null; every metric must have a
     * non-null id.
     */
    public static OperatorMetric findOperator(List<OperatorMetric> operatorMetrics, String metricId) {
        if (operatorMetrics != null) {
            for (OperatorMetric operatorMetric : operatorMetrics) {
                if (operatorMetric.getMetricId().equals(metricId)) {
                    return operatorMetric;
                }
            }
        }

        return null;
    }

    /**
     * Both null and 0 mean the time was never set.
     */
    public static boolean validTime(Long time) {
        return time != null && time != 0;
    }

    public static String getStrTime(Long time) {
        // Times are epoch seconds, so they are scaled to milliseconds before formatting.
        return validTime(time) ? TimeUtil.timeStamp2formattedDate(time * 1000) : "-";
    }

    /**
     * "a/b/c" becomes "c"; an id without '/' is returned as it is, and a null id throws.
     */
    public static String shortenFuxiInstanceId(String id) {
        if (id.indexOf('/') >= 0) {
            id = id.substring(id.lastIndexOf('/') + 1);
        }

        return id;
    }

    public static String getOrDefault(String value, String defaultValue) {
        return null == value ? defaultValue : value;
    }

    public static Date getNotNullDate(Date date) {
        // Null, epoch-zero and negative dates are all replaced with a new Date holding the current
        // time.
        return date != null && date.getTime() > 0 ? date : new Date();
    }

    public static String getStrDate(Date date) {
        // Uses "--" for a missing date, unlike the "-" that getStrTime returns.
        return date != null && date.getTime() > 0 ? TimeUtil.date2formattedDate(date) : "--";
    }

    /**
     * The browser is opened later on the Swing event thread; a malformed URI or browse failure is
     * only printed, never thrown to the caller.
     */
    public static void openUrl(String url) {
        SwingUtilities.invokeLater(()->{
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * True only for SQL tasks whose instance owner equals the account name of the instance's own
     * connection; a missing task status gives false.
     */
    public static boolean tunnelSessionAvailable(Instance instance, String taskName) throws OdpsException {
        Instance.TaskStatus taskStatus = instance.getTaskStatus().get(taskName);

        if (null != taskStatus && taskStatus.getType().equalsIgnoreCase("SQL")) {
            return instance.getOwner().equals(OdpsUtil.getAccountName(instance.getOdps()));
        }
        return false;
    }

    /**
     * Takes the last five characters of the part before the first underscore: "abcdefgh_1" gives
     * "defgh". A first part shorter than five characters throws StringIndexOutOfBoundsException.
     */
    public static String shortenInstanceId(String instanceId) {
        String[] arr = instanceId.split("_");
        return arr[0].substring(arr[0].length() - 5);
    }

    /**
     * The difference is in the units of its inputs, which are seconds here; null is returned if
     * either time is null or 0.
     */
    public static Long getDurationTime(Long startTime, Long endTime) {
        boolean validStatus = validTime(startTime) && validTime(endTime);
        if (validStatus) {
            return endTime - startTime;
        }
        return null;
    }

    public static String getDuration(Long startTime, Long endTime) {
        Long durationTime = getDurationTime(startTime, endTime);
        return getCostTime(durationTime);
    }

    public static String getCostTime(Long seconds) {
        // Seconds become HH:mm:ss, so 3725 gives "01:02:05"; hours are not wrapped at 24, so 90000
        // gives "25:00:00".
        return seconds == null ? "-" : DurationFormatUtils.formatDuration(seconds * 1000, "HH:mm:ss");
    }

    public static String getCostCpu(Long costCpu) {
        // Divides by 100 and then by 60 and prints three decimals, so 6000 gives "1.000"; the
        // decimal separator follows the default locale.
        return costCpu == null ? NULL_PLACE_HOLDER : String.format("%.3f", (costCpu / 100D) / 60);
    }

    public static String getCostMem(Long costMem) {
        // Divides by 1024 and then by 60, so 61440 gives "1.000".
        return costMem == null ? NULL_PLACE_HOLDER : String.format("%.3f", (costMem / 1024D) / 60);
    }

    public static String getIO(Long input, Long output) {
        // Returns "input/output" in display form only when both counts are present, and null
        // otherwise.
        if (input != null && output != null) {
            return StringUtil.displayNumber(input) + '/' + StringUtil.displayNumber(output);
        }
        return null;
    }

    public static IOInfo getInputIO(OdpsTaskDetail taskDetail, String identifier) {
        if (taskDetail != null) {
            List<IOInfo> inputs = taskDetail.getInputs();
            return getIOByIdentifier(inputs, identifier);
        }
        return null;
    }

    /**
     * Returns the first item whose identifier equals the given one, or null when the list is empty
     * or the identifier is null; items must have non-null identifiers.
     */
    public static IOInfo getIOByIdentifier(List<IOInfo> ioList, String identifier) {
        if (CollectionsUtil.isNotEmpty(ioList) && identifier != null) {
            for (IOInfo item : ioList) {
                if (item.getIdentifier().equals(identifier)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Groups table-sink outputs, counting a null type as a table, by identifier, and keeps
     * duplicate entries in list order so their records and bytes can be summed later.
     */
    public static Map<String, List<IOInfo>> getOutputTables(OdpsTaskDetail taskDetail) {
        Map<String, List<IOInfo>> outputTables = new HashMap<>();

        if (taskDetail != null && CollectionsUtil.isNotEmpty(taskDetail.getOutputs())) {
            for (IOInfo item : taskDetail.getOutputs()) {
                if (null == item.getType() || "TABLE_SINK".equalsIgnoreCase(item.getType())) {
                    List<IOInfo> tableList = outputTables.get(item.getIdentifier());
                    if (null == tableList) {
                        tableList = new ArrayList<>();
                        outputTables.put(item.getIdentifier(), tableList);
                    }
                    tableList.add(item);
                }
            }
        }
        return outputTables;
    }

    public static Map<String, List<IOInfo>> getScreenPrinters(OdpsTaskDetail taskDetail) {
        Map<String, List<IOInfo>> screenPrinters = new HashMap<>();

        if (taskDetail != null && CollectionsUtil.isNotEmpty(taskDetail.getOutputs())) {
            for (IOInfo item : taskDetail.getOutputs()) {
                // Only explicit ADHOC_SINK outputs count here; a null type is treated as a table
                // by getOutputTables instead.
                if ("ADHOC_SINK".equalsIgnoreCase(item.getType())) {
                    List<IOInfo> tableList = screenPrinters.get(item.getIdentifier());
                    if (null == tableList) {
                        tableList = new ArrayList<>();
                        screenPrinters.put(item.getIdentifier(), tableList);
                    }
                    tableList.add(item);
                }
            }
        }

        return screenPrinters;
    }

    public static long getRecords(List<IOInfo> infos) {
        long result = 0;
        if (infos != null && !infos.isEmpty()) {
            for (IOInfo item : infos) {
                // Null record counts add 0, so a null or empty list gives 0.
                result += (item.getRecords() == null ? 0 : item.getRecords());
            }
        }
        return result;
    }

    /**
     * Returns a boxed value that is never null, 0 when there is nothing to add.
     */
    public static Long getBytes(List<IOInfo> infos) {
        long result = 0;
        if (infos != null && !infos.isEmpty()) {
            for (IOInfo item : infos) {
                result += (item.getBytes() == null ? 0 : item.getBytes());
            }
        }
        return result;
    }

    public static String[] parseIpPath(String ipPath) {
        if (StringUtil.isNotBlank(ipPath)) {
            // Only input with exactly one comma is accepted. split drops trailing empty strings,
            // so "a," gives one part and falls back to EMPTY_IP_PATH, as does "a,b,c".
            String[] result = ipPath.split(",");
            if (result != null && result.length == 2) {
                return result;
            }
        }

        return EMPTY_IP_PATH;
    }

    public static String getFuxiInstanceName(String fuxInstId) {
        // Blank ids give an empty name instead of reaching shortenFuxiInstanceId, which would
        // throw on null.
        return StringUtil.isBlank(fuxInstId) ? "" : shortenFuxiInstanceId(fuxInstId);
    }

    public static long treatNull(Long l) {
        return l == null ? 0 : l.longValue();
    }
}
