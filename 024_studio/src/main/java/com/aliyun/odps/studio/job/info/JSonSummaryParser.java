/*
 * Fills an OdpsTaskDetail in place from the JSON summary string it already carries. parse
 * deserializes that string with fastjson into a JsonSummary and copies compiler, cost and planner
 * fields. It builds an ExecutionPlanInfo, then derives task-level inputs and outputs. It enriches
 * the FuxiJob objects already in the detail's job list, and each job's FuxiTask list, with costs,
 * IO counts and operator metrics. As a last step it collects ad-hoc sink outputs from the jobs
 * when no task-level output was found. Jobs and tasks are only matched by name and updated, never
 * created, so the detail's job list must be non-null before parse runs. findHboPlan is a separate
 * helper that pulls a quoted JSON string out of plan text with a regex.
 */
package com.aliyun.odps.studio.job.info;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.studio.component.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stateless utility; every member is static and works only on the objects passed in.
 */
public class JSonSummaryParser {
    /**
     * Captures the quoted Value of the hbo plan Environment entry, quotes included. Because `.`
     * does not cross line breaks and `.+` is greedy, the capture runs from the first quote to the
     * last quote on that line that is followed only by optional whitespace and the closing brace.
     */
    private static final Pattern HBO_PLAN_PATTERN = Pattern.compile(
            "Environment\\s*\\{\\s*Key:\\s*\"odps.optimizer.hbo.plan.v2\"\\s*Value:\\s*(\".+\")\\s*}");

    /**
     * The captured group is a JSON string literal, so JSON.parse unescapes it and toString yields
     * its content. Returns null when the pattern does not match or when parsing throws; in that
     * case the stack trace is printed.
     */
    public static String findHboPlan(String pot) {
        Matcher matcher = HBO_PLAN_PATTERN.matcher(pot);
        if (matcher.find()) {
            try {
                String hbo = matcher.group(1);
                return JSON.parse(hbo).toString();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return null;
    }

    public static void parse(OdpsTaskDetail taskDetail) {
        JsonSummary summary = JSON.parseObject(taskDetail.getJsonSummary(), JsonSummary.class);
        // When the summary deserializes to null, no flags or plan are set here, but the three
        // steps after this block still run.
        if (null != summary) {
            taskDetail.setHasJsonSummary(true);
            taskDetail.setCompiler(summary.getCompiler());
            taskDetail.setCostCPU(summary.getCostCpu());
            taskDetail.setCostMEM(summary.getCostMem());
            taskDetail.setPlannerMode(summary.getPlannerMode());
            ExecutionPlanInfo exePlan = new ExecutionPlanInfo();
            if (summary.getDiagnostic() != null) {
                // The diagnostic planner mode is only a fallback; a top-level planner mode always
                // wins.
                if (summary.getDiagnostic().getPlannermode() != null && summary.getPlannerMode() == null) {
                    taskDetail.setPlannerMode(summary.getDiagnostic().getPlannermode());
                }
                exePlan.setMidLots(summary.getDiagnostic().getMidlots());
                exePlan.setLogicalPlans(summary.getDiagnostic().getLogicalPlans());
                exePlan.setPots(summary.getDiagnostic().getPots());
            }
            if (StringUtil.isNotBlank(summary.getOptimizerRelPlan())) {
                String relPlanData = summary.getOptimizerRelPlan();
                // Only one trailing newline is removed. The non-blank check above keeps the string
                // non-empty, so charAt on the last index is valid.
                if (relPlanData.charAt(relPlanData.length() - 1) == '\n') {
                    relPlanData = relPlanData.substring(0, relPlanData.length() - 1);
                }
                exePlan.setOptimizerRelPlan(relPlanData);
            }
            // The plan object is attached even when neither the diagnostic nor the relational plan
            // was present, leaving it with empty fields.
            taskDetail.setExcPlan(exePlan);
        }
        // The order matters. parseInputOutput sets the task outputs first, and parseJobsInfo fills
        // each job's outputs. parseOutputs then reads both: it acts only when the task outputs are
        // empty and builds its entries from the job outputs.
        parseInputOutput(taskDetail, summary);
        parseJobsInfo(taskDetail.getJobs(), summary);
        parseOutputs(taskDetail);
    }

    /**
     * Replaces a null output list with an empty one, then adds an ADHOC_SINK entry for each job
     * output whose detail keys are all ad-hoc sinks. The entry's identifier is the first detail
     * key, and the same details list object is shared with the job output.
     */
    private static void parseOutputs(OdpsTaskDetail taskDetail) {
        if (taskDetail.getOutputs() == null) {
            taskDetail.setOutputs(new ArrayList<>());
        }
        // Any output already taken from the summary's "output" map suppresses the ad-hoc sink
        // fallback entirely.
        if (taskDetail.getOutputs().isEmpty()) {
            for (FuxiJob job : taskDetail.getJobs()) {
                final List<IOInfo> outputs = job.getOutputs();
                if (null != outputs) {
                    for (IOInfo item : outputs) {
                        if (isAdhocSinkOutput(item)) {
                            IOInfo adhocSinkOut = new IOInfo();
                            adhocSinkOut.setIdentifier(item.getDetails().get(0).getKey());
                            adhocSinkOut.setTaskName(item.getTaskName());
                            adhocSinkOut.setBytes(item.getBytes());
                            adhocSinkOut.setRecords(item.getRecords());
                            adhocSinkOut.setDetails(item.getDetails());
                            adhocSinkOut.setType("ADHOC_SINK");
                            taskDetail.getOutputs().add(adhocSinkOut);
                        }
                    }
                }
            }
        }
    }

    /**
     * True only for a non-empty detail list in which every key starts with one of the two
     * prefixes. For example, keys ["ADHOC_SINK_1", "Adhoc_Sink_2"] give true, while
     * ["ADHOC_SINK_1", "t1"] give false.
     */
    private static boolean isAdhocSinkOutput(IOInfo output) {
        if (null != output.getDetails() && !output.getDetails().isEmpty()) {
            for (IODetail detail : output.getDetails()) {
                if (!detail.getKey().startsWith("ADHOC_SINK") &&
                        !detail.getKey().startsWith("Adhoc_Sink")) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The "input" and "output" maps are keyed by task name, and each value is a comma-separated
     * list of table refs of the form table or table/partition. Blank values are skipped. A null
     * summary or missing map resets both lists to empty.
     */
    private static void parseInputOutput(OdpsTaskDetail taskDetail, JsonSummary summary) {
        if (summary == null || summary.getInputOutput() == null) {
            taskDetail.setInputs(new ArrayList<>());
            taskDetail.setOutputs(new ArrayList<>());
            return;
        }
        List<IOInfo> inputInfo = new ArrayList<>();
        Map<String, String> inputMap = summary.getInputOutput().get("input");
        if (null != inputMap) {
            for (Map.Entry<String, String> entry : inputMap.entrySet()) {
                if (StringUtil.isNotBlank(entry.getValue())) {
                    // Each input entry becomes exactly one IOInfo, even when its refs hold many
                    // partitions.
                    IOInfo item = parseInputTableAndPartitions(entry.getValue(), entry.getKey(), summary);
                    inputInfo.add(item);
                }
            }
        }
        taskDetail.setInputs(inputInfo);

        List<IOInfo> outputInfo = new ArrayList<>();
        Map<String, String> outputMap = summary.getInputOutput().get("output");
        if (null != outputMap) {
            for (Map.Entry<String, String> entry : outputMap.entrySet()) {
                if (StringUtil.isNotBlank(entry.getValue())) {
                    parseOutputTableAndPartitions(outputInfo, entry, summary);
                }
            }
        }
        taskDetail.setOutputs(outputInfo);
    }

    /**
     * Groups the refs of one task entry by table id, so that partitions of the same table merge
     * into one IOInfo with summed counts. Because a HashMap is used, the tables are added in no
     * fixed order.
     */
    private static void parseOutputTableAndPartitions(List<IOInfo> outputInfo, Map.Entry<String, String> entry,
                                                      JsonSummary summary) {
        Map<String, IOInfo> tableIdxMap = new HashMap<>();
        String[] inputTableSplit = entry.getValue().split(",");
        for (String table : inputTableSplit) {
            createOutputTable(tableIdxMap, entry.getKey(), summary, table);
        }
        outputInfo.addAll(tableIdxMap.values());
    }

    /**
     * The table id is the text before the first "/". An exact match of the ref in the summary
     * outputs adds its [records, bytes] pair and, for a partition ref, records one partition
     * detail. With no exact match, every output key starting with ref + "/" is folded in instead.
     * For example, ref "p.t" with outputs "p.t/ds=1" -> [10, 100] and "p.t/ds=2" -> [5, 50] gives
     * records 15, bytes 150 and partitions "ds=1" and "ds=2".
     */
    private static void createOutputTable(Map<String, IOInfo> tableIdxMap, String key, JsonSummary summary, String tableRef) {
        String tableId = tableRef.split("/")[0];
        IOInfo item = tableIdxMap.get(tableId);
        if (null == item) {
            item = new IOInfo();
            item.setTaskName(key);
            item.setIdentifier(tableId);
            item.setRecords(0L);
            item.setBytes(0L);
            tableIdxMap.put(tableId, item);
        }
        // summary.getOutputs() must be non-null whenever an output entry exists.
        List<Long> dataDetail = summary.getOutputs().get(tableRef);
        if (null != dataDetail) {
            // A count list of any length other than two adds nothing to the totals, but the
            // partition below is still recorded, without counts.
            if (dataDetail.size() == 2) {
                item.setRecords(item.getRecords() + dataDetail.get(0));
                item.setBytes(item.getBytes() + dataDetail.get(1));
            }
            String[] tablePart = tableRef.split("/");
            if (tablePart.length > 1) {
                IODetail partition = new IODetail();
                // Only the first slash is cut, so "t/a=1/b=2" yields the partition key "a=1/b=2".
                partition.setKey(tableRef.substring(tablePart[0].length() + 1));
                if (dataDetail.size() == 2) {
                    partition.setRecords(dataDetail.get(0));
                    partition.setBytes(dataDetail.get(1));
                }
                List<IODetail> partitions = item.getPartitionList();
                if (null == partitions) {
                    partitions = new ArrayList<>();
                    item.setPartitionList(partitions);
                }
                partitions.add(partition);
            }
        } else {
            for (Map.Entry<String, List<Long>> outputItem : summary.getOutputs().entrySet()) {
                if (outputItem.getKey().startsWith(tableRef + "/")) {
                    dataDetail = outputItem.getValue();
                    if (null != dataDetail && dataDetail.size() == 2) {
                        item.setRecords(item.getRecords() + dataDetail.get(0));
                        item.setBytes(item.getBytes() + dataDetail.get(1));
                    }
                    String[] tablePartitionSplit = outputItem.getKey().split("/");
                    if (tablePartitionSplit.length >= 2) {
                        IODetail partition = new IODetail();
                        partition.setKey(outputItem.getKey().substring(tablePartitionSplit[0].length() + 1));
                        List<IODetail> partitions = item.getPartitionList();
                        if (null == partitions) {
                            partitions = new ArrayList<>();
                            item.setPartitionList(partitions);
                        }
                        partitions.add(partition);
                        if (null != dataDetail && dataDetail.size() == 2) {
                            partition.setRecords(dataDetail.get(0));
                            partition.setBytes(dataDetail.get(1));
                        }
                    }
                }
            }
        }
    }

    /**
     * All refs in one input value are treated as one table. The identifier is overwritten by each
     * ref, so the last ref's table wins, and every ref that has a "/" adds one partition detail.
     */
    private static IOInfo parseInputTableAndPartitions(String tableStr, String taskName, JsonSummary summary) {
        IOInfo item = new IOInfo();
        item.setTaskName(taskName);
        String[] partitionSplit = tableStr.split(",");
        List<IODetail> partitions = new ArrayList<>();
        for (String partition : partitionSplit) {
            String[] tablePartitionSplit = partition.split("/");
            if (tablePartitionSplit.length >= 2) {
                item.setIdentifier(tablePartitionSplit[0]);
                IODetail partitionItem = new IODetail();
                partitionItem.setKey(partition.substring(tablePartitionSplit[0].length() + 1));
                partitions.add(partitionItem);
            } else {
                item.setIdentifier(partition);
            }
        }
        // The partition list stays null for unpartitioned input, which is what makes
        // createInputSuffix return null.
        if (partitions.size() > 0) {
            item.setPartitionList(partitions);
        }

        // The lookup key is the raw string when it holds at most three refs, and the abbreviated
        // form otherwise. For example, "t/p=1,t/p=2,t/p=3,t/p=4" becomes "t/p=1,t/p=2,t/p=3,...4".
        List<Long> dataDetail = summary.getInputs().get(getFuzzTableStr(tableStr, partitionSplit));
        if (null == dataDetail) {
            String suffix = createInputSuffix(item);
            if (null != suffix) {
                // As a fallback, takes the first input key, in map iteration order, that starts
                // with the identifier and ends with the partition-count suffix.
                for (Map.Entry<String, List<Long>> inputItem : summary.getInputs().entrySet()) {
                    if (inputItem.getKey().startsWith(item.getIdentifier())
                            && inputItem.getKey().endsWith(suffix)) {
                        dataDetail = inputItem.getValue();
                        break;
                    }
                }
            }
        }
        // Counts are set only from a two-element [records, bytes] list; otherwise records and
        // bytes keep their IOInfo defaults.
        if (null != dataDetail && dataDetail.size() == 2) {
            item.setRecords(dataDetail.get(0));
            item.setBytes(dataDetail.get(1));
        }

        return item;
    }

    /**
     * Keeps the first three refs and then appends ",..." followed by the total ref count, with no
     * parentheses.
     */
    private static String getFuzzTableStr(String tableStr, String[] partitions) {
        if (partitions.length <= 3) {
            return tableStr;
        }
        StringBuilder result = new StringBuilder();
        result.append(partitions[0])
                .append(',')
                .append(partitions[1])
                .append(',')
                .append(partitions[2])
                .append(",...")
                .append(partitions.length);
        return result.toString();
    }

    /**
     * For example, a table with four partitions gives "...(4)". Returns null when no partitions
     * were parsed, which disables the fallback scan.
     */
    private static String createInputSuffix(IOInfo item) {
        if (null != item.getPartitionList()) {
            return "...(" + item.getPartitionList().size() + ")";
        }
        return null;
    }

    /**
     * Each summary job is matched to an existing FuxiJob by name. Summary jobs with no matching
     * FuxiJob are ignored.
     */
    private static void parseJobsInfo(List<FuxiJob> jobs, JsonSummary jsonSummary) {
        if(jsonSummary == null || jsonSummary.getJobs() == null){
            return;
        }
        for (JSONObject jobData : jsonSummary.getJobs()) {
            String name = jobData.getString("name");
            FuxiJob fuxiJob = findByName(jobs, name);
            if (null != fuxiJob) {
                fuxiJob.setCostCPU(jobData.getLong("cost_cpu"));
                fuxiJob.setCostMEM(jobData.getLong("cost_memory"));
                fuxiJob.setHboPlanEnabled(jobData.getBoolean("hbo_plan_enabled"));
                fuxiJob.setRunMode(jobData.getString("run_mode"));
                fuxiJob.setCostTime(jobData.getLong("run_time"));
                fuxiJob.setRuntimeMode(jobData.getString("runtime"));
                // A job's inputs or outputs are replaced only when both the byte map and the
                // record map are present; otherwise the job keeps its earlier value.
                Map<String, Object> inputBytes = jobData.getObject("input_bytes", Map.class);
                Map<String, Object> inputs = jobData.getObject("inputs", Map.class);
                if (null != inputBytes && null != inputs) {
                    fuxiJob.setInputs(parseIOInfo(inputBytes, inputs));
                }
                Map<String, Object> outputBytes = jobData.getObject("output_bytes", Map.class);
                Map<String, Object> outputs = jobData.getObject("outputs", Map.class);
                if (null != outputBytes && null != outputs) {
                    fuxiJob.setOutputs(parseIOInfo(outputBytes, outputs));
                }
                // The "tasks" object is keyed by task name and read into a map.
                processFuxiTaskData(fuxiJob.getTasks(), jobData.getObject("tasks", Map.class));
            }
        }
    }

    /**
     * Produces one IOInfo per key of the byte map. A value is either a plain number total or a map
     * of per-detail numbers, and the record map must use the same keys and the same shape. For
     * example, bytes {"t": {"a": 10, "b": 20}} with records {"t": {"a": 1, "b": 2}} gives bytes
     * 30, records 3, and details a(10, 1) and b(20, 2).
     */
    private static List<IOInfo> parseIOInfo(Map<String, Object> byteMap, Map<String, Object> recordMap) {
        List<IOInfo> infoList = new ArrayList<>();
        for (Map.Entry<String, Object> bytesItem : byteMap.entrySet()) {
            IOInfo ioInfo = new IOInfo();

            ioInfo.setTaskName(bytesItem.getKey());
            if (bytesItem.getValue() instanceof Number) {
                ioInfo.setBytes(((Number) bytesItem.getValue()).longValue());
                ioInfo.setRecords(((Number) recordMap.get(bytesItem.getKey())).longValue());
            } else {
                Map<String, Number> byteData = (Map<String, Number>) bytesItem.getValue();
                ioInfo.setBytes(reduceSum(byteData));
                Map<String, Number> recordData = (Map<String, Number>) recordMap.get(bytesItem.getKey());
                ioInfo.setRecords(reduceSum(recordData));
                List<IODetail> detailList = new ArrayList<>();
                for (Map.Entry<String, Number> byteDetail : byteData.entrySet()) {
                    IODetail collect = new IODetail();
                    collect.setKey(byteDetail.getKey());
                    collect.setBytes(byteDetail.getValue().longValue());
                    collect.setRecords(recordData.get(byteDetail.getKey()).longValue());
                    detailList.add(collect);
                }
                ioInfo.setDetails(detailList);
            }
            infoList.add(ioInfo);
        }
        return infoList;
    }

    /**
     * Builds a fresh metric map keyed by operator name from two per-metric stat maps. A null task
     * summary leaves the task's metrics untouched.
     */
    private static void processOperationMetricsData(FuxiTask fuxiTask, JSONObject taskSummary) {
        if(null == taskSummary) {
            return;
        }
        Map<String, TreeSet<MetricInfo>> metrics = new HashMap<>();

        Map<String, List<Number>> innerTimeMetrics = taskSummary.getObject("metrics_inner_time_ms", Map.class);
        Map<String, List<Number>> outputCountMetrics = taskSummary.getObject("metrics_output_count", Map.class);

        parseMetricsByField("inner_time_ms", innerTimeMetrics, metrics);
        parseMetricsByField("output_count", outputCountMetrics, metrics);

        fuxiTask.setMetrics(metrics);
    }

    /**
     * Called once per field on the same map, so a single MetricInfo can collect both
     * "inner_time_ms" and "output_count". Blank metric ids are skipped.
     */
    private static void parseMetricsByField(String field,
                                            Map<String, List<Number>> rawData,
                                            Map<String, TreeSet<MetricInfo>> metrics) {
        if (rawData == null || metrics == null) {
            return;
        }
        for (Map.Entry<String, List<Number>> entry : rawData.entrySet()) {
            String metricId = entry.getKey();
            if (StringUtil.isBlank(metricId)) {
                continue;
            }
            String opName = getOpNameByMetricId(metricId);
            TreeSet<MetricInfo> metricInfoTreeSet = metrics.get(opName);
            if (metricInfoTreeSet == null) {
                metricInfoTreeSet = new TreeSet<>();
                metrics.put(opName, metricInfoTreeSet);
            }
            MetricInfo metricInfo = getMetricInfoById(metricId, metricInfoTreeSet);
            if (metricInfo == null) {
                metricInfo = new MetricInfo(metricId);
                metricInfoTreeSet.add(metricInfo);
            }

            // A LinkedHashMap keeps the fields in insertion order, so inner_time_ms comes before
            // output_count.
            if (metricInfo.getValue() == null) {
                Map<String, IOStatusInfo> metricValue = new LinkedHashMap<>();
                metricInfo.setValue(metricValue);
            }
            metricInfo.getValue().put(field, buildIOStatus(entry.getValue()));
        }
    }

    /**
     * Expects the list order min, max, avg, total. A null list yields an empty stat object.
     */
    private static IOStatusInfo buildIOStatus(List<Number> numbers) {
        IOStatusInfo statusInfo = new IOStatusInfo();
        if (numbers != null) {
            statusInfo.setMin(numbers.get(0).longValue());
            statusInfo.setMax(numbers.get(1).longValue());
            statusInfo.setAvg(numbers.get(2).longValue());
            statusInfo.setTotal(numbers.get(3).longValue());
        }
        return statusInfo;
    }

    /**
     * Does a linear scan with a case-insensitive id match, so ids that differ only in case share
     * one MetricInfo.
     */
    private static MetricInfo getMetricInfoById(String metricId, TreeSet<MetricInfo> metricInfoTreeSet) {
        if (metricInfoTreeSet == null || metricInfoTreeSet.size() == 0) {
            return null;
        }
        for (MetricInfo metricInfo : metricInfoTreeSet) {
            if (metricInfo.getMetricId().equalsIgnoreCase(metricId)) {
                return metricInfo;
            }
        }
        return null;
    }

    /**
     * The operator name is the text before the first "." and then before the first "#". For
     * example, "Join1#2.out" gives "Join1". Blank ids are returned unchanged.
     */
    private static String getOpNameByMetricId(String metricId) {
        if (StringUtil.isBlank(metricId)) {
            return metricId;
        }
        return metricId.split("\\.")[0].split("#")[0];
    }

    /**
     * Looks up each task's summary by task name. Tasks with no entry get no stats but still reach
     * the metrics step, which then returns early.
     */
    private static void processFuxiTaskData(List<FuxiTask> tasks, Map<String, JSONObject> taskSummary) {
        if (null == taskSummary) {
            return;
        }
        for (FuxiTask fuxiTask : tasks) {
            JSONObject taskItem = taskSummary.get(fuxiTask.getName());
            if (null != taskItem) {
                fuxiTask.setPlanCpu(taskItem.getLong("planned_cpu"));
                fuxiTask.setPlanMem(taskItem.getLong("planned_memory"));
                // Unboxed into a primitive long, so a task entry must contain task_run_time.
                long taskRuntime = taskItem.getObject("task_run_time", Long.class);
                fuxiTask.setTaskRuntime(taskRuntime);
                // instance_run_times is read as [min, max, avg]; a missing list leaves an empty
                // stat object.
                List<Number> instanceTimes = taskItem.getObject("instance_run_times", List.class);
                IOStatusInfo instanceRuntime = new IOStatusInfo();
                if (null != instanceTimes) {
                    instanceRuntime.setMin(instanceTimes.get(0).longValue());
                    instanceRuntime.setMax(instanceTimes.get(1).longValue());
                    instanceRuntime.setAvg(instanceTimes.get(2).longValue());
                }
                fuxiTask.setInstanceRuntime(instanceRuntime);

                Map<String, List<Number>> recordStats = taskItem.getObject("input_record_count_stats", Map.class);
                Map<String, Number> recordCount = taskItem.getObject("input_record_counts", Map.class);
                Map<String, Number> bytesCount = taskItem.getObject("reader_bytes", Map.class);
                Map<String, IOStatusInfo> inputRecordStat = new HashMap<>();
                Map<String, IOStatusInfo> inputBytesStat = new HashMap<>();
                long inputBytes = 0;
                // One stat pair is built per key of input_record_counts, so that map, the record
                // stats map and reader_bytes must all be present. For example, counts {"in": 100}
                // with reader_bytes {"in": 4096} give a record total of 100 and input bytes of
                // 4096. A missing byte entry contributes 0 to the sum.
                for (Map.Entry<String, Number> inputItem : recordCount.entrySet()) {
                    IOStatusInfo stat = new IOStatusInfo();
                    stat.setTotal(inputItem.getValue().longValue());
                    List<Number> recordStat = recordStats.get(inputItem.getKey());
                    if(null != recordStat) {
                        stat.setMin(recordStat.get(0).longValue());
                        stat.setMax(recordStat.get(1).longValue());
                        stat.setAvg(recordStat.get(2).longValue());
                    }
                    inputRecordStat.put(inputItem.getKey(), stat);

                    IOStatusInfo byteStat = new IOStatusInfo();
                    Number totalBytes = bytesCount.get(inputItem.getKey());
                    byteStat.setTotal(null == totalBytes ? null : totalBytes.longValue());
                    inputBytes += (null == totalBytes ? 0 : totalBytes.longValue());
                    inputBytesStat.put(inputItem.getKey(), byteStat);
                }
                fuxiTask.setInputBytes(inputBytes);
                fuxiTask.setInputByteStats(inputBytesStat);
                fuxiTask.setInputRecordStats(inputRecordStat);
                Map<String, List<Number>> outputRecordStats = taskItem.getObject("output_record_count_stats", Map.class);
                Map<String, Map<String, Number>> outputRecordCount = taskItem.getObject("output_record_counts", Map.class);
                Map<String, List<Number>> outputByteStats = taskItem.getObject("output_bytes_stats", Map.class);
                Map<String, Map<String, Number>> outputByteCount = taskItem.getObject("writer_bytes", Map.class);
                Map<String, IOStatusInfo> outputRecordStat = new HashMap<>();
                Map<String, IOStatusInfo> outputBytesStat = new HashMap<>();
                long outputBytes = 0;
                // Each output key maps to per-detail counts, and reduceSum turns them into totals.
                // For example, {"out": {"a": 3, "b": 4}} gives a record total of 7. The task's
                // output bytes are the sum of the writer_bytes totals across keys.
                for (Map.Entry<String, Map<String, Number>> outputItem : outputRecordCount.entrySet()) {
                    IOStatusInfo stat = new IOStatusInfo();
                    stat.setDetails(outputItem.getValue());
                    Long total = reduceSum(outputItem.getValue());
                    stat.setTotal(total);

                    List<Number> recordStat = outputRecordStats.get(outputItem.getKey());
                    if(null != recordStat) {
                        stat.setMin(recordStat.get(0).longValue());
                        stat.setMax(recordStat.get(1).longValue());
                        stat.setAvg(recordStat.get(2).longValue());
                    }
                    outputRecordStat.put(outputItem.getKey(), stat);

                    IOStatusInfo byteStat = new IOStatusInfo();
                    Map<String, Number> byteCount = outputByteCount.get(outputItem.getKey());
                    byteStat.setDetails(byteCount);
                    Long byteTotal = reduceSum(byteCount);
                    byteStat.setTotal(byteTotal);
                    outputBytes += (byteTotal == null ? 0 : byteTotal);

                    List<Number> byteStatInfo = outputByteStats.get(outputItem.getKey());
                    if(null != byteStatInfo) {
                        byteStat.setMin(byteStatInfo.get(0).longValue());
                        byteStat.setMax(byteStatInfo.get(1).longValue());
                        byteStat.setAvg(byteStatInfo.get(2).longValue());
                    }

                    outputBytesStat.put(outputItem.getKey(), byteStat);
                }
                fuxiTask.setOutputBytes(outputBytes);
                fuxiTask.setOutputRecordStats(outputRecordStat);
                fuxiTask.setOutputByteStats(outputBytesStat);

                // The same instance_run_times list as above is reused as the min, max and avg, and
                // the total comes from total_instance_run_time.
                List<Number> costTimeStat = taskItem.getObject("instance_run_times", List.class);
                Long totalCostTime = taskItem.getLong("total_instance_run_time");
                IOStatusInfo costStats = new IOStatusInfo();
                if (null != costTimeStat) {
                    costStats.setMin(costTimeStat.get(0).longValue());
                    costStats.setMax(costTimeStat.get(1).longValue());
                    costStats.setAvg(costTimeStat.get(2).longValue());
                }
                costStats.setTotal(totalCostTime);
                fuxiTask.setCostTimeStats(costStats);
            }
            // Repeats the lookup by task name, so the metrics step runs for every task, with null
            // passed when the task has no entry.
            processOperationMetricsData(fuxiTask,taskSummary.get(fuxiTask.getName()));
        }
    }

    /**
     * Returns null for a null map and 0 for an empty map. Callers treat null as 0 when summing
     * bytes.
     */
    private static Long reduceSum(Map<String, Number> value) {
        if (null != value) {
            Long result = 0L;
            for (Number item : value.values()) {
                result += item.longValue();
            }
            return result;
        }
        return null;
    }

    /**
     * Prefers an exact name match and falls back to a suffix match, taking the first hit in list
     * order in each pass. For example, the name "J1" matches "Task_J1" only when no job is named
     * exactly "J1".
     */
    private static FuxiJob findByName(List<FuxiJob> jobs, String name) {
        for (FuxiJob item : jobs) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        for (FuxiJob item : jobs) {
            if (item.getName().endsWith(name)) {
                return item;
            }
        }
        return null;
    }
}
