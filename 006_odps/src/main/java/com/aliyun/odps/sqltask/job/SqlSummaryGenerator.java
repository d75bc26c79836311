/*
 * Builds a per-query SQL summary from the job directories under a scratch directory, reading each
 * job's execution plan (pot.pb), jobstats.json and, when enabled, jobconf.json. generate sums
 * cost, running time, input and output record and byte counts into one SqlSummary, writes an
 * io_counter.json per job, and renders the totals plus each job's jobstats.txt as text. dumpResult
 * must run after generate, because it writes the sqlSummaryText and sqlstats that generate fills
 * in. The constructor fixes both output files in the plan scratch directory.
 */
package com.aliyun.odps.sqltask.job;

import alsario.odps.pot.Pot;

import com.aliyun.odps.ProfileDirManager;
import com.aliyun.odps.compiler.explain.StringUtil;
import com.aliyun.odps.compiler.lot.ProtoHelper;
import com.aliyun.odps.compiler.util.IOUtil;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.sqltask.CompressHelper;
import com.aliyun.odps.sqltask.CostInfoDriver;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.PotProtoHelper;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.ScratchDirManager;
import com.aliyun.odps.sqltask.job.description.JobDesc;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.operation.SqlActionExecutorContext;
import com.google.common.collect.ImmutableMap;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class SqlSummaryGenerator {
    SqlSummary sqlstats;
    /**
     * Null until generate has run.
     */
    String sqlSummaryText;
    ScratchDirManager scratchDir;
    /**
     * Deleted and rewritten by dumpResult on each call.
     */
    private File sqlstats_json_file;
    private File sqlstats_txt_file;
    /**
     * Compared against String.length(), so the limit counts chars, and 262144 chars are kept
     * before the truncation marker.
     */
    private static final int MAX_REL_PLAN_STRING_SIZE_IN_BYTES = 256 * 1024;

    public SqlSummaryGenerator(ScratchDirManager scratchDir) {
        this.scratchDir = scratchDir;
        // The file name is appended directly to the plan scratch dir string, with no separator
        // added here.
        this.sqlstats_json_file = new File(scratchDir.getPlanScratchDir() + "sqlstats.json");
        this.sqlstats_txt_file = new File(scratchDir.getPlanScratchDir() + "sqlstats.txt");
        this.sqlstats = new SqlSummary();
    }

    public SqlSummary getSqlstats() {
        return sqlstats;
    }

    public String getSqlSummaryText() {
        return sqlSummaryText;
    }

    /**
     * Falls back only when the key is absent; a key that is present but mapped to null returns
     * null.
     */
    public String getStringValueWithDefault(Map<String, String> map, String key, String defaultValue) {
        if (!map.containsKey(key)) {
            return defaultValue;
        }
        return map.get(key);
    }

    /**
     * Keeps the first three names and then appends the total count, so [a,b,c,d,e] gives
     * "a,b,c,...5", three or fewer names are joined unchanged, and an empty list gives an empty
     * join.
     */
    public String agg_src_names(List<String> src_name) {
        int toIndex = Math.min(3, src_name.size());
        String name_ret = StringUtil.join(",", src_name.subList(0, toIndex));
        if (src_name.size() > 3) {
            name_ret += ",..." + src_name.size();
        }
        return name_ret;
    }

    /**
     * Matches each task operator to the job's output stats whose key starts with the operator key
     * before the first "/". The remaining "k=v" segments become partition values for
     * getFullString, so "op1/ds=1/hr=2" yields {ds=1, hr=2}. Records and bytes are summed per
     * destination string as [records, bytes]. newMapping receives the TablePartition of the first
     * hit for each destination. Tasks with no output stats are skipped.
     */
    public static Map<String, long[]> getSqlOutputs(Map<String, Map<String, SqlActionExecutorContext.TablePartition>> outputsMapping,
                                                    OdpsJobSummary jobstats,
                                                    Map<String, SqlActionExecutorContext.TablePartition> newMapping) {
        Map<String, long[]> outputs = new LinkedHashMap<String, long[]>();
        for (Map.Entry<String, Map<String, SqlActionExecutorContext.TablePartition>> taskIt : outputsMapping.entrySet()) {
            for (Map.Entry<String, SqlActionExecutorContext.TablePartition> opIt : taskIt.getValue().entrySet()) {
                OdpsJobSummary.ItemCount outputInfo = jobstats.outputs.get(taskIt.getKey());
                if (outputInfo == null) {
                    continue;
                }
                for (Map.Entry<String, Long> ap : outputInfo.entrySet()) {
                    String[] ap_parts = ap.getKey().split("/");
                    if (ap_parts[0].equals(opIt.getKey())) {
                        Map<String, String> extra = null;
                        if (ap_parts.length > 1) {
                            extra = new LinkedHashMap<String, String>();
                            for (int i = 1; i < ap_parts.length; i++) {
                                String[] split = ap_parts[i].split("=");
                                extra.put(split[0], split[1]);
                            }
                        }
                        // Destinations that resolve to the same full string share one counter.
                        String ap_dest = opIt.getValue().getFullString(extra, false);
                        if (!outputs.containsKey(ap_dest)) {
                            outputs.put(ap_dest, new long[]{0, 0});
                            newMapping.put(ap_dest, opIt.getValue());
                        }
                        long[] longIntegers = outputs.get(ap_dest);
                        long records = ap.getValue();
                        longIntegers[0] += records;
                        // Bytes are looked up in output_bytes under the same task and the same
                        // full key as the record count.
                        long bytes = jobstats.output_bytes.get(taskIt.getKey()).get(ap.getKey());
                        longIntegers[1] += bytes;
                    }
                }
            }
        }
        return outputs;
    }

    /**
     * Reads the planned instance count of each task from the job conf's "Tasks" map. The value is
     * read as a Double and truncated to int. Task names containing "M" are left out.
     */
    private Map<String, Integer> getInstanceCountInfoFromJobConf(String jobConf) {
        Map<String, Integer> instCountInfo = new HashMap<>();
        JobDesc jobDesc = JsonHelper.create().fromJson(jobConf, JobDesc.class);
        Map<String, Map<String, Object>> tasks = (Map<String, Map<String, Object>>) jobDesc.getDescription().get("Tasks");
        for (Map.Entry<String, Map<String, Object>> entry : tasks.entrySet()) {
            String taskName = entry.getKey();
            if (taskName.contains("M")) {
                continue;
            }
            instCountInfo.put(taskName, ((Double)(entry.getValue().get("InstanceCount"))).intValue());
        }
        return instCountInfo;
    }

    private Map<String, Integer> getInstanceCountInfoFromJobStatus(OdpsJobSummary jobstats) {
        Map<String, Integer> instCountInfo = new HashMap<>();
        for (Map.Entry<String, OdpsJobSummary.Task> entry : jobstats.tasks.entrySet()) {
            String taskName = entry.getKey();
            // Uses the same "M" filter as the jobconf reader, so the two maps cover matching task
            // names and the size check in getTasksWithInstanceChanged can hold.
            if (taskName.contains("M")) {
                continue;
            }
            instCountInfo.put(taskName, entry.getValue().instance_count);
        }
        return instCountInfo;
    }

    /**
     * Returns only tasks whose final count fell below the initial count, as [final, initial]. For
     * example, initial {R2:100} and final {R2:40} give {R2:[40,100]}. Equal or grown counts are
     * omitted.
     */
    private Map<String, int[]> getTasksWithInstanceChanged(
            Map<String, Integer> initialInstanceCount,
                                                           Map<String, Integer> finalInstanceCount) {
        Map<String, int[]> result = new HashMap<>();
        // An empty map or a size mismatch yields no result rather than a partial comparison.
        if (initialInstanceCount.isEmpty() || finalInstanceCount.isEmpty() || initialInstanceCount.size() != finalInstanceCount.size()) {
            return result;
        }
        for (Map.Entry<String, Integer> entry : initialInstanceCount.entrySet()) {
            if (finalInstanceCount.get(entry.getKey()) < entry.getValue()) {
                result.put(entry.getKey(), new int[]{finalInstanceCount.get(entry.getKey()), entry.getValue()});
            }
        }
        return result;
    }

    public void generate(Logger logger) throws IOException {
        sqlstats.warnings =
            Context.getInstance().getQueryContext().getQueryCompileWarnings();

        Map<String, String> env = new HashMap<String, String>();
        // Default plan location. It is replaced by the first job dir's pot.pb, then by each job's
        // own pot.pb where one exists, so a job without a plan reuses the last plan found.
        File pot_file = new File(scratchDir.getPlanScratchDir() + "pot.pb");
        sqlstats.jobs = new ArrayList<>();
        boolean hbo_plan_enabled = false;
        List<File> job_dirs = new ArrayList<File>();
        // Looks exactly two levels down: each subdirectory of the scratch dir contributes its
        // children whose names start with "job". listFiles promises no ordering, so job order is
        // whatever the file system returns.
        for (File file : new File(scratchDir.getScratchDir()).listFiles()) {
            if (file == null || !file.isDirectory()) {
                continue;
            }
            for (File jobDir : file.listFiles()) {
                if (jobDir.getName().startsWith("job")) {
                    job_dirs.add(jobDir);
                }
            }
        }
        if (!job_dirs.isEmpty()) {
            pot_file = new File(job_dirs.get(0) + "/pot.pb");
        }
        sqlstats.input_output = new InputOutput();
        long cost_cpu = 0;
        long cost_memory = 0;
        sqlstats.totalSQLInstanceRunningTime = 0;
        sqlstats.inputs = new LinkedHashMap<String, List<Long>>();
        sqlstats.outputs = new LinkedHashMap<String, long[]>();
        JsonParser json = new JsonParser();
        for (File d : job_dirs) {
            logger.logInfo("SqlSummary is processing: " + d.getAbsolutePath());
            File pot = new File(d + "/pot.pb");
            if (pot.exists()) {
                pot_file = pot;
            }
            Map<String, Map<String, List<String>>> inputs = new LinkedHashMap<String, Map<String, List<String>>>();
            Map<String, Map<String, SqlActionExecutorContext.TablePartition>> outputs = new LinkedHashMap<String, Map<String, SqlActionExecutorContext.TablePartition>>();
            Pot.ExecutionPlan executionPlan = ProtoHelper.loadExecutionPlan(new FileInputStream(pot_file.getPath()));
            PotProtoHelper.extractInputsOutputsFromPot(inputs, outputs, executionPlan);
            // Reassigned for every job, before the jobstats check, so after the loop env holds the
            // settings of the last plan loaded, even if that job was skipped.
            env = PotProtoHelper.getSettings(executionPlan);
            File jobstats_json = new File(d.getPath() + "/_job_tmp/jobstats.json");
            // A job without jobstats.json adds nothing to costs, inputs, outputs or the text.
            if (!jobstats_json.exists()) {
                logger.logWarning("job stats file not exists.");
                continue;
            }
            String f = IOUtil.readFullText(jobstats_json.getPath());
            OdpsJobSummary jobstats = JsonHelper.create().fromJson(f, OdpsJobSummary.class);
            // Checked only when both settings parse as true. Any failure, such as a missing
            // jobconf.json, is swallowed so the summary still completes. A later job with changes
            // replaces an earlier job's info.
            try {
                if (Boolean.parseBoolean(env.get("odps.optimizer.cbo.enable.dynamic.parallelism")) &&
                        Boolean.parseBoolean(env.get("odps.sql.jobconf.odps2"))) {
                    File jobconf_json = new File(d.getPath() + "/_job_tmp/jobconf.json");
                    String jobconf = IOUtil.readFullText(jobconf_json.getPath());
                    Map<String, int[]> dynamicParallelismInfo =
                            getTasksWithInstanceChanged(getInstanceCountInfoFromJobConf(jobconf),
                                    getInstanceCountInfoFromJobStatus(jobstats));
                    if (!dynamicParallelismInfo.isEmpty()) {
                        sqlstats.dynamic_parallelism_info = dynamicParallelismInfo;
                    }
                }
            } catch (Exception e) {

            }
            sqlstats.jobs.add(jobstats);
            cost_cpu += jobstats.cost_cpu;
            cost_memory += jobstats.cost_memory;
            sqlstats.totalSQLInstanceRunningTime += jobstats.totalJobInstanceRunningTime;
            // Only the last processed job's flag survives, and the optimizer plan check after the
            // loop uses it.
            hbo_plan_enabled = jobstats.hbo_plan_enabled;
            for (Map.Entry<String, Map<String, List<String>>> task_val : inputs.entrySet()) {
                String taskName = task_val.getKey();
                if (jobstats.tasks.get(taskName) == null) {
                    continue;
                }

                // When the task has per-source input stats, the count for this source is used.
                // Otherwise the total of all the task's input_record_counts is used, so every
                // source of that task gets the same total. Bytes follow the same rule with
                // input_bytes and reader_bytes.
                for (Map.Entry<String, List<String>> it : task_val.getValue().entrySet()) {
                    long inputRecordsCnt = 0;
                    OdpsJobSummary.ItemCount o = jobstats.inputs.get(taskName);
                    if (o != null) {
                        inputRecordsCnt = o.get(it.getKey());
                    } else {
                        o = jobstats.tasks.get(taskName).input_record_counts;
                        for (Map.Entry<String, Long> e : o.entrySet()) {
                            inputRecordsCnt += e.getValue();
                        }
                    }
                    o = jobstats.input_bytes.get(taskName);
                    long input_bytes = 0;
                    if (o != null) {
                        input_bytes = o.get(it.getKey());
                    } else {
                        o = jobstats.tasks.get(taskName).reader_bytes;
                        for (Map.Entry<String, Long> e : o.entrySet()) {
                            input_bytes += e.getValue();
                        }
                    }
                    // Keyed by the abbreviated source names. A put replaces any earlier entry with
                    // the same key, from this job or an earlier one, instead of adding to it.
                    sqlstats.inputs.put(agg_src_names(it.getValue()), Arrays.asList(inputRecordsCnt, input_bytes));
                }
                // The per-task input listing keeps the full names of every source, comma-joined,
                // unlike the abbreviated keys above.
                List<String> vo = new ArrayList<String>();
                for (List<String> v : task_val.getValue().values()) {
                    vo.add(StringUtil.join(",", v));
                }
                sqlstats.input_output.input.put(taskName, StringUtil.join(",", vo));
            }
            Map<String, SqlActionExecutorContext.TablePartition> mapping = new HashMap<String, SqlActionExecutorContext.TablePartition>();
            Map<String, long[]> sqlOutputs = getSqlOutputs(outputs, jobstats, mapping);
            // Merges this job's outputs into the query totals by summing [records, bytes] per
            // destination. A first-seen destination stores this job's array itself.
            for (Map.Entry<String, long[]> it : sqlOutputs.entrySet()) {
                if (!sqlstats.outputs.containsKey(it.getKey())) {
                    sqlstats.outputs.put(it.getKey(), it.getValue());
                } else {
                    long[] value = sqlstats.outputs.get(it.getKey());
                    value[0] += it.getValue()[0];
                    value[1] += it.getValue()[1];
                }
            }
            // Receives this job's outputs and mapping only, not the running totals.
            genIOCounter(d.getPath() + "/_job_tmp/" + "input_counter.json", sqlOutputs, mapping, logger);
            for (Map.Entry<String, Map<String, SqlActionExecutorContext.TablePartition>> task_val : outputs.entrySet()) {
                // Lists each task's destinations without partition values, comma-joined.
                sqlstats.input_output.output.put(task_val.getKey(), StringUtils.join(task_val.getValue().values().stream().map(m -> m.getFullString(null, false)).collect(Collectors.toList()), ","));
            }
        }
        sqlstats.cost_cpu = cost_cpu;
        sqlstats.cost_memory = cost_memory;
        // Everything here reads env from the last loaded plan. Any exception is logged and leaves
        // the remaining optional fields unset.
        try {
            if (env.containsKey("odps.optimizer.rel.plan")) {
                String relPlan = env.get("odps.optimizer.rel.plan");
                if (relPlan.length() > MAX_REL_PLAN_STRING_SIZE_IN_BYTES) {
                    relPlan = relPlan.substring(0, MAX_REL_PLAN_STRING_SIZE_IN_BYTES) + "\nTruncated... string too large ";
                }
                sqlstats.optimizer_rel_plan = relPlan;
            }
            if (env.containsKey("odps.sql.signature")) {
                sqlstats.signature = env.get("odps.sql.signature");
            }
            // An absent mode counts as not OFF, and the comparison ignores case. The plan is
            // parsed only if the last job enabled HBO and the v2 plan is non-empty. All
            // backslashes are stripped before parsing.
            if (!getStringValueWithDefault(env, "odps.optimizer.mode", "").toUpperCase().equals("OFF")) {
                String optimizer_plan =
                    getStringValueWithDefault(env, "odps.optimizer.hbo.plan.v2", "");
                if (hbo_plan_enabled && !optimizer_plan.isEmpty()) {
                    sqlstats.optimizer_plan = json.parse(optimizer_plan.replace("\\", ""));
                }
            }

            Context instance = Context.getInstance();
            if (instance.isMeteringEnabled()) {
                CostInfoDriver costInfoDriver = instance.getSqlTaskContext().costInfoDriver;
                if (costInfoDriver != null) {
                    sqlstats.queryComplexity = costInfoDriver.costInfo.Cost.SQL.Complexity;
                }
            }
        } catch (Exception t) {
            logger.warning(scratchDir.getScratchDir(), OdpsSqlTaskException.debugString(t));
        }
        // planner_mode defaults to "sql". compiler is set only when the parser setting is "true"
        // in any case, and otherwise stays null.
        sqlstats.planner_mode = getStringValueWithDefault(env, "odps.sql.planner.mode", "sql");
        String compiler = getStringValueWithDefault(env, "odps.sql.planner.parser.odps2", "false");
        if (Objects.equals(compiler.toLowerCase() , "true")) {
            sqlstats.compiler = "odps2";
        }
        // The header is built after all totals are final. Each job's jobstats.txt is then appended
        // in job_dirs order. When the flighting switch is on, the query-wide running time follows
        // every job's text, so it repeats once per job.
        StringBuilder linesbuf = generateTextHeader(sqlstats);
        for (File job_dir : job_dirs) {
            File jobstats_txt = new File(job_dir.getPath() + "/_job_tmp/jobstats.txt");
            if (!jobstats_txt.exists()) {
                continue;
            }
            String s = IOUtil.readFullText(jobstats_txt.getPath());
            linesbuf.append(s);
            linesbuf.append("\n");
            if(Context.getInstance().getDependencyFactory().getFlightingUtils().isSwitchOn()) {
                linesbuf.append("\n");
                linesbuf.append("Total instance run time : " + sqlstats.totalSQLInstanceRunningTime).append("\n");
            }
        }
        String flightingInfo = Context.getInstance().getQueryContext().getFlightingInfo();
        // Flighting info is framed by start and end marker lines so it can be located in the text.
        if (flightingInfo != null && !flightingInfo.isEmpty()) {
            linesbuf.append("FLAG_FLIGHTING_RESULT_START").append("\n");
            linesbuf.append(flightingInfo + "\n");
            linesbuf.append("FLAG_FLIGHTING_RESULT_END").append("\n");
        }
        this.sqlSummaryText = linesbuf.toString();
    }

    /**
     * Writes warnings, then resource cost, then one "\tname: records (bytes bytes)" line per input
     * and per output, in map insertion order. cost_cpu is divided by 100 and 60, so 12000 prints
     * as 2.00. cost_memory is divided by 1024 and 60, so 122880 prints as 2.00.
     */
    private static StringBuilder generateTextHeader(SqlSummary sqlstats) {
        StringBuilder linesbuf = new StringBuilder();
        if(sqlstats.warnings != null) {
            for (String warning : sqlstats.warnings) {
                linesbuf.append(warning).append("\n");
            }
        }
        linesbuf.append(String.format("resource cost: cpu %.2f Core * Min, memory %.2f GB * Min\n",
                sqlstats.cost_cpu / 100.0 / 60.0,
                sqlstats.cost_memory / 1024.0 / 60.0));
        linesbuf.append("inputs:\n");
        for (Map.Entry<String, List<Long>> it : sqlstats.inputs.entrySet()) {
            String src = it.getKey();
            long records_number = it.getValue().get(0);
            long bytes_num = it.getValue().get(1);
            linesbuf.append(String.format("\t%s: %d (%d bytes)\n",
                    src, records_number, bytes_num));
        }
        linesbuf.append("outputs:\n");
        for (Map.Entry<String, long[]> it : sqlstats.outputs.entrySet()) {
            String dest = it.getKey();
            long records_number = it.getValue()[0];
            long bytes_num = it.getValue()[1];
            linesbuf.append(String.format("\t%s: %d (%d bytes)\n",
                    dest, records_number, bytes_num));
        }
        return linesbuf;
    }

    /**
     * Old files are deleted first, then the text and the JSON are written. The JSON keeps null
     * fields, does not escape HTML and is pretty-printed.
     */
    public void dumpResult() throws IOException {
        cleanUpEnv();

        IOUtil.writeFullText(sqlstats_txt_file, sqlSummaryText);
        IOUtil.writeFullText(sqlstats_json_file, new GsonBuilder()
                .disableHtmlEscaping().serializeNulls().setPrettyPrinting()
                .create().toJson(sqlstats));
    }

    private void cleanUpEnv() {
        if (sqlstats_json_file.exists())
            sqlstats_json_file.delete();
        if (sqlstats_txt_file.exists())
            sqlstats_txt_file.delete();
    }

    /**
     * Serialized to JSON by Gson, so field names become JSON keys and renaming a field changes the
     * output.
     */
    public static class SqlSummary {
        public List<String> warnings; // compile warnings
        public List<OdpsJobSummary> jobs; // all jobs summary

        public Map<String, List<Long>> inputs; // table -> [records_number, bytes_number]
        public InputOutput input_output; // task -> inputs/outputs
        /**
         * Sum of cost_cpu over the processed jobs; cost_memory is summed the same way.
         */
        public long cost_cpu;
        public long cost_memory;
        public long totalSQLInstanceRunningTime;
        public Map<String, long[]> outputs; // table -> [records_number, bytes_number]
        public String optimizer_rel_plan;
        public String signature;
        public JsonElement optimizer_plan;
        public String planner_mode;
        public String compiler;
        /**
         * Task name to [final, initial] instance count, set only when some task shrank.
         */
        public Map<String, int[]> dynamic_parallelism_info;
        /**
         * Stays null unless metering is enabled and a cost driver is present.
         */
        public Double queryComplexity;
    }

    /**
     * Maps each task name to its comma-joined sources or destinations.
     */
    public static class InputOutput {
        public Map<String, String> input = new LinkedHashMap<String, String>();
        public Map<String, String> output = new LinkedHashMap<>();
    }

    /**
     * Turns the job's input_counter.json into io_counter.json. PlanID is removed and the remaining
     * entries go under "Inputs". "Outputs" maps table names to [cluster, bytes]. The result is
     * written beside the input, saved under the plan id, logged in compact form, and only then is
     * the input file deleted. Any failure is logged and leaves the input file in place.
     */
    private void genIOCounter(String inputFile, Map<String, long[]> outputs,
                              Map<String, SqlActionExecutorContext.TablePartition> mapping, Logger logger) {
        File json = new File(inputFile);
        if (!json.exists()) {
            logger.warning("input counter file is not exists", inputFile);
            return;
        }
        try {
            String f = IOUtil.readFullText(json.getPath());
            Map<String, Object> inputCounter =
                    JsonHelper.create().fromJson(f, HashMap.class);
            String planId = inputCounter.get("PlanID").toString();
            inputCounter.remove("PlanID");

            Map<String, Map<String, Object>> io = new HashMap<>();
            io.put("Inputs", inputCounter);
            Map<String, Object> outputCounter = new HashMap<>();
            for (String key : outputs.keySet()) {
                SqlActionExecutorContext.TablePartition tp = mapping.get(key);
                // Only the byte total from [records, bytes] is used; record counts are dropped.
                List<Object> val = Arrays.asList(tp.cluster, outputs.get(key)[1]); //only bytes now
                Object prev = outputCounter.get(tp.tableName);
                if (tp.partitionSpec == null) {
                    // Several destinations of the same table share one entry, and their bytes are
                    // summed.
                    if (prev instanceof List) {
                        // Destinations of one table are summed: 100 and 50 bytes give [cluster,
                        // 150].
                        val = Arrays.asList(tp.cluster, (Long) ((List<Object>) prev).get(1) + outputs.get(key)[1]);
                    }
                    outputCounter.put(tp.tableName, val);
                } else {
                    // Partitioned destinations nest under the table, keyed by the partition spec
                    // string. A repeated spec replaces the earlier value.
                    Map<String, Object> parts = prev instanceof Map
                            ? (Map<String, Object>) prev : new LinkedHashMap<String, Object>();
                    parts.put(PartitionUtils.getPartSpecStr(tp.partitionSpec), val);
                    outputCounter.put(tp.tableName, parts);
                }
            }
            io.put("Outputs", outputCounter);
            String str = new GsonBuilder().disableHtmlEscaping().serializeNulls().setPrettyPrinting()
                    .create().toJson(io);
            IOUtil.writeFullText(new File(json.getParent() + "/io_counter.json"), str);
            ProfileDirManager profileDirManager = new ProfileDirManager();
            profileDirManager.saveIOCounter(planId, str);
            saveCounterLog(new GsonBuilder().disableHtmlEscaping()
                    .create().toJson(io), logger);
            json.delete();
        } catch (Exception e) {
            logger.warning("failed to generate io counter", e.getMessage());
        }
    }

    /**
     * The size threshold comes from a runtime setting and defaults to 3072 chars. Data at or under
     * the threshold is logged raw with flag "false". Longer data is compressed, Base64-encoded and
     * logged with flag "true". A non-numeric setting is caught and only logged as a warning.
     */
    private void saveCounterLog(String data, Logger logger) {
        Map<String, String> settings = Context.getInstance().getSettingsManager()
                .getRuntimeSettings();
        String val = settings.getOrDefault("odps.counter.compress.size", String.valueOf(3 * 1024));
        try {
            Integer size = Integer.valueOf(val);
            if (data.length() <= size) {
                logger.info("CompressIoCounter", "false", "Data", data);
                return;
            }
            byte[] out = CompressHelper.compress(data.getBytes());
            String str = Base64.getEncoder().encodeToString(out);
            logger.info("CompressIoCounter", "true", "Data", str);
        } catch (Exception e) {
            logger.warning("failed to save counter", e.getMessage());
        }
    }
}
