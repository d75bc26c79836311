/*
 * Assembles a job submission as a Gson-serialized object. The non-transient fields (user, type,
 * priority, name, system flags, master resource, description map and app-master parameters) are
 * written out. The transient fields hold the task map, pipe list, settings and helpers. The
 * constructor fixes priority, user, master resource and the master's ExecutableUri. Callers then
 * add tasks and pipes, and must call parse() after all of them are added. parse() links tasks and
 * pipes into the description, parses each task, derives system flags and per-task buffer and sort
 * memory, renames the job and, in DAG 2.0 mode, builds a vertex/edge plan whose Base64 form goes
 * into the app-master parameters.
 */
package com.aliyun.odps.sqltask.job.description;

import com.aliyun.fuxi.common.Configuration;
import com.aliyun.fuxi.common.FuxiUtils;
import com.aliyun.fuxi.common.Resource;
import com.aliyun.fuxi.common.exceptions.FuxiUncheckedException;
import com.aliyun.fuxi.common.utils.ResourceUtils;
import com.aliyun.fuxi.dag.api.DAG;
import com.aliyun.fuxi.dag.api.Edge;
import com.aliyun.fuxi.dag.api.EdgeProperty;
import com.aliyun.fuxi.dag.api.RecursiveBuilder;
import com.aliyun.fuxi.dag.api.Vertex;
import com.aliyun.fuxi.dag.api.descriptor.InputDescriptor;
import com.aliyun.fuxi.dag.api.descriptor.OutputDescriptor;
import com.aliyun.fuxi.dag.api.descriptor.ProcessorDescriptor;
import com.aliyun.fuxi.dag.api.records.DagProtos;
import com.aliyun.fuxi.utils.AmResourceEstimator;
import com.aliyun.odps.sqltask.FlightingPackageManager;
import com.aliyun.odps.sqltask.OdpsDag2Exception;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.GlobalFlag;
import com.aliyun.odps.sqltask.dependency.ScratchDirManager;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.odps.sqltask.project.ClusterInfo;
import com.aliyun.odps.utils.StringUtils;
import com.google.common.collect.ImmutableMap;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class JobDesc {
    @SerializedName("User")
    private String user;
    @SerializedName("Type")
    private String type = "Job";
    @SerializedName("Priority")
    private Integer priority;
    @SerializedName("Name")
    private String jobName;
    @SerializedName("SysFlags")
    private Map<String, String> sysFlags;
    /**
     * CPU and Memory for the job master; in DAG 2.0 mode createDagPlan replaces both values with
     * the estimator's output.
     */
    @SerializedName("ChildMasterResource")
    private Map<String, Integer> resource;
    /**
     * Insertion-ordered, so the serialized keys appear in the order they are put; parse() adds
     * Tasks and Pipes by reference.
     */
    @SerializedName("Description")
    private Map<String, Object> description = new LinkedHashMap<>();
    @SerializedName("AppMasterParam")
    private Map<String, String> amParam = new LinkedHashMap<>();
    /**
     * Transient fields are skipped by Gson, so this state only shapes the serialized fields and is
     * never emitted itself.
     */
    private transient JobSettings settings;
    /**
     * Keyed by task name in insertion order; this order decides the order in which vertices are
     * created in the DAG plan.
     */
    private transient Map<String, TaskDesc> tasks = new LinkedHashMap<>();
    /**
     * Holds Pipeline, InputPipe and OutputPipe entries in the order they were added, which fixes
     * edge processing order and descriptor indices.
     */
    private transient List<PipeDesc> pipes = new ArrayList<>();
    private transient Logger logger = SqlTaskLogger.getLogger();
    private transient String nuwaAddr;
    private transient String hboSignature;
    private transient String clusterName;
    private transient ScratchDirManager scratchDirManager;
    /**
     * Maps a source name to its column names and their integer type codes, filled by
     * addColIntoSchema and read by getColType.
     */
    private transient Map<String, Map<String, Integer>> schema = new HashMap<>();

    /**
     * Cluster name and scratch directory manager are set before getAppMasterPackage runs, because
     * its package check reads both; that call can throw OdpsDag2Exception from the constructor.
     */
    public JobDesc(JobSettings settings, String jobName, String nuwaAddr, ScratchDirManager scratchDirManager,
                   String hboSignature) {
        this.clusterName = Context.getInstance().getClusterName();
        this.settings = settings;
        this.jobName = jobName;
        this.nuwaAddr = nuwaAddr;
        this.hboSignature = hboSignature;
        this.priority = settings.getIntOrDefaultVal("alsario.odps.sql.job.priority", 2000);
        this.user = settings.getStrOrDefaultVal("alsario.user.name", "Odps");
        // DAG 2.0 gets a fixed Java AM size; otherwise the size comes from cluster global flags.
        resource = this.settings.isUsingDag20() ? getJavaAMResource() : getJobMasterResource();
        this.scratchDirManager = scratchDirManager;
        description.put("HandleBrokenPipe", true);
        description.put("ImportSnapshot", false);
        getAppMasterPackage();
    }

    public String getJobName() {
        return jobName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public Map<String, Object> getDescription() {
        return description;
    }

    /**
     * Returns the text after the first underscore, e.g. "sql_12" gives "12" and "a_b_c" gives
     * "b_c"; a name without an underscore is returned whole. After parse() renames the job, the
     * result is taken from the prefixed name.
     */
    public String getJobId() {
        int idx = jobName.indexOf("_");
        if (idx == -1) {
            return jobName;
        }
        return jobName.substring(idx + 1);
    }

    public void addTask(TaskDesc desc) {
        // A task with an existing name replaces the earlier one but keeps its original position in
        // the LinkedHashMap.
        tasks.put(desc.getTaskName(), desc);
    }

    public Map<String, TaskDesc> getTaskDescList() {
        return tasks;
    }

    public void addPipeline(Pipeline pipe) {
        pipes.add(pipe);
    }

    public void addInputPipe(InputPipe pipe) {
        pipes.add(pipe);
    }

    public void addOutputPipe(OutputPipe pipe) {
        pipes.add(pipe);
    }

    /**
     * Must run after every task and pipe is added. The steps are ordered: task memory set by
     * calcMemory is read when vertices are built, and the rename happens before the DAG plan and
     * the log path use jobName.
     */
    public void parse() {
        // Stored by reference, so later additions, and setPipes through replace, show up in the
        // serialized description.
        description.put("Tasks", tasks);
        description.put("Pipes", pipes);
        for (TaskDesc desc : tasks.values()) {
            desc.parse();
        }
        // Computed after the tasks are parsed, since the replica count reads each task's instance
        // count.
        this.sysFlags = getSysFlags();
        this.calcMemory();
        boolean needRangeAm = false;
        // A range-partition master is needed as soon as any Pipeline carries a range parameter;
        // input and output pipes are not checked.
        for (PipeDesc pipeDesc : pipes) {
            if (pipeDesc instanceof Pipeline) {
                Pipeline pipe = (Pipeline) pipeDesc;
                if (pipe.getRangeParam() != null) {
                    needRangeAm = true;
                }
            }
        }
        if (needRangeAm) {
            GlobalFlag globalFlag = DependencyProvider.getDependencyFactory().getGlobalFlag();
            String flightingPackage = "execution_task_" + globalFlag.getStringValue("odps_task_job_package");
            String defaultPackage = globalFlag.getStringValue("odps_execution_task_package");
            // Prefers the flighting package when it exists, otherwise the global default; this
            // overrides the ExecutableUri chosen in the constructor.
            String pack = isPackageExist(flightingPackage) ? flightingPackage : defaultPackage;
            description.put("ExecutableUri", "package://" + pack + "/fuxi_jm_range_partition");
            amParam.put("/SetEnv/LD_LIBRARY_PATH", getLdPath());
        }
        // Renames before the DAG plan is built so that the DAG and the log path below use the
        // prefixed name.
        resetJobName();
        if (settings.isUsingDag20()) {
            // Can throw OdpsDag2Exception when a pipeline mode is not MODE_SLX or MODE_COMMON; it
            // also overwrites the master resource and sets WORKER_PREFIX.
            populateAmParam();
            // Overwrites the log path that getSysFlags built from the name before the rename.
            sysFlags.put("alsario_log_conf_path", "/alsario/TempRoot/" + user + "/" + jobName + "/alsario_log_conf.json");
            sysFlags.put("fuxi_serverbase_maxThreadNumber", "50");
            sysFlags.put("fuxi_serverbase_maxQueueSize", "10000");

            if (settings.getBoolOrDefaultVal("odps.enable.fast.scheduling", false)) {
                sysFlags.put("fuxi_PollingMessengerBackgroundSendLoopInterval", String.valueOf(50));
                sysFlags.put("fuxi_PollingMessengerSendPeriod", String.valueOf(1));
                sysFlags.put("fuxi_PollingMessengerCheckReplyLoopInterval", String.valueOf(100));
            }
        }
        if (settings.getBoolOrDefaultVal("odps.sql.debug", false)) {
            sysFlags.put("fuxi_JobMasterDeletesPipelineShuffleFilesOnFail", "false");
            sysFlags.put("fuxi_JM_BackupDataForFatalInstance", "true");
            // 86400 * 3 seconds keeps backup data for three days.
            sysFlags.put("fuxi_JM_BackupDataSustainedPeriodInSec", String.valueOf(86400 * 3));
        }
        Integer jobHisTime = settings.getJobHisTime();
        // Only a positive history duration is published as JobEstimate; zero or negative adds
        // nothing.
        if (jobHisTime > 0) {
            description.put("JobEstimate", ImmutableMap.of("HistoryDuration", jobHisTime));
        }
    }

    public JobSettings getSettings() {
        return settings;
    }

    public List<PipeDesc> getPipes() {
        return pipes;
    }

    private void populateAmParam() {
        amParam.put("WORKER_SUFFIX", "com.aliyun.fuxi.dag.app.DagAppMaster cluster");
        // The plan is stored as a Base64 string of protobuf bytes so it fits a string-valued
        // parameter map.
        amParam.put("/fuxi/Base64DagPlan", createDagPlan());
    }

    public Map<String, String> getAmParam() {
        return amParam;
    }

    public void setPipes(List<PipeDesc> pipes) {
        this.pipes = pipes;
        // replace only acts once parse() has put the Pipes key; before that, parse() itself will
        // store whichever list is current.
        description.replace("Pipes", this.pipes);
    }

    private Map<String, String> getSysFlags() {
        // Built fresh on each call, ordered; later puts of the same key overwrite earlier ones, so
        // the final debug and signature entries win.
        Map<String, String> sysFlags = new LinkedHashMap<>();
        sysFlags.put("JobType", "SQL");
        sysFlags.put(
            "JobAllorNothingTimeout",
            settings.getStrOrDefaultVal("odps.service.mode.wait.resource.timeout", "10"));
        sysFlags.put(
            "JobRunningTimeout",
            settings.getStrOrDefaultVal("odps.service.mode.job.running.timeout", "600"));
        sysFlags.put("fuxi_streamline2_IvtIdxFileMinCopy",
            settings.getStrOrDefaultVal("odps.job.shuffle.mincopy", "2"));
        sysFlags.put("fuxi_streamline2_IvtIdxFileMaxCopy",
            settings.getStrOrDefaultVal("odps.job.shuffle.maxcopy", "2"));
        sysFlags.put("fuxi_JobShuffleIdxFileUseDataCache",
            settings.getStrOrDefaultVal("odps.sql.fuxi.jobshuffleidx.use.cache", "false"));
        sysFlags.put("fuxi_JobShuffleIdxFileWriteCacheMachineSpread",
            settings.getStrOrDefaultVal("odps.sql.fuxi.jobshuffleidx.writecache.machinespread", "20"));
        sysFlags.put("SnapshotFileIOType",
            settings.getStrOrDefaultVal("odps.sql.fuxi.snapshot.iotype", "pangu"));
        sysFlags.put("fuxi_job_UseShuffleService",
            settings.getStrOrDefaultVal("odps.job.enable.shuffle.service", "false"));
        sysFlags.put("executionengine_EnableCodegenStreamline", "true");

        sysFlags.put("fuxi_Job_EnableHandleAbnormalMachine",
            settings.getStrOrDefaultVal("odps.job.enable.handle.abnormal.machine", "false"));
        String time = settings.getStrOrDefaultVal("odps.job.enable.estimate.endtime", "");
        // An empty setting leaves the flag out, so the engine default applies.
        if (!time.isEmpty()) {
            sysFlags.put("fuxi_Job_EnableEstimateEndTime", time);
        }

        String sign = settings.getStrOrDefaultVal("odps.sql.signature", "");
        if (!sign.isEmpty()) {
            sysFlags.put("JobSignatureInfo", sign);
        }

        // Starts at 1, so with no tasks or only single-instance tasks the square root below is 1.
        int maxIns = 1;
        for (TaskDesc desc : tasks.values()) {
            if (desc.instCount > maxIns) {
                maxIns = desc.instCount;
            }
        }
        // Without a cluster replica setting the copy count is 14. With one, it is the smaller of
        // that setting and the integer square root of the largest instance count, e.g. setting 20
        // and 100 instances give min(20, 10) = 10.
        Integer rep = 14;
        String replica = ClusterInfo.getSettingsValue(clusterName, "odps.sharedcache.replica");
        if (replica != null) {
            rep = Math.min(Integer.parseInt(replica), (int) Math.sqrt(maxIns));
        }
        sysFlags.put("fuxi_PipeMetaMinCopy", rep.toString());
        sysFlags.put("fuxi_PipeMetaMaxCopy", rep.toString());
        sysFlags.put("fuxi_EnableTaskBlackList", "true");
        sysFlags.put("fuxi_JobMasterDeletesPipelineShuffleFilesOnFail", "true");
        sysFlags.put("fuxi_JobMasterDeletesPipelineShuffleFilesOnTerminate",
            settings.getStrOrDefaultVal("odps.job.delete.pipeline.shuffle.files.on.terminated", "true"));
        if (settings.getBoolOrDefaultVal("odps.sql.debug", false)) {
            sysFlags.put("fuxi_JobMasterDeletesPipelineShuffleFilesOnFail", "false");
            sysFlags.put("fuxi_JM_BackupDataForFatalInstance", "true");
            sysFlags.put("fuxi_JM_BackupDataSustainedPeriodInSec", String.valueOf(86400 * 3));
        }
        if (settings.isUsingDag20()) {
            sysFlags.put("alsario_log_conf_path", "/alsario/TempRoot/" + user + "/" + jobName + "/alsario_log_conf.json");
            sysFlags.put("fuxi_streamline_x_UseInvertedIndexForReducer",
                    String.valueOf(settings.getBoolOrDefaultVal("fuxi.slx.invert.idx", false)));
        }
        // An HBO signature, when given, overrides the JobSignatureInfo taken from
        // odps.sql.signature.
        if (hboSignature != null) {
            sysFlags.put("JobSignatureInfo", hboSignature);
        }
        return sysFlags;
    }

    /**
     * 给任务分配jm的资源，主要同集群的配置有关
     *
     * @return Map
     */
    private Map<String, Integer> getJobMasterResource() {
        // Reads default CPU and memory from global flags.
        Map<String, Integer> res = new LinkedHashMap<>();
        GlobalFlag globalFlag = DependencyProvider.getDependencyFactory().getGlobalFlag();
        int cpu = globalFlag.getIntValue("odps_g_fuxi_jobmaster_default_cpu");
        int mem = globalFlag.getIntValue("odps_g_fuxi_jobmaster_default_memory");

        // Exactly 100 CPU or 1000 memory is replaced by -1; any other value is passed through
        // unchanged.
        cpu = (cpu == 100) ? -1 : cpu;
        mem = (mem == 1000) ? -1 : mem;
        res.put("CPU", cpu);
        res.put("Memory", mem);
        return res;
    }

    private Map<String, Integer> getJavaAMResource() {
        Map<String, Integer> res = new LinkedHashMap<>();
        // Fixed starting size; createDagPlan later replaces both entries with estimated values.
        res.put("CPU", 200);
        res.put("Memory", 4096);
        return res;
    }

    public boolean isPackageExist(String packageName) {
        // In SQL RT mode no lookup is made and every package is reported as present.
        if (Context.getInstance().isSqlRtMode()) {
            logger.logInfo("ignore pmrun for sql rt");
            return true;
        }

        FlightingPackageManager instance = FlightingPackageManager.getInstance();
        return instance.isPackageExist(clusterName, packageName, scratchDirManager);
    }

    /**
     * Creates one vertex per task and one edge per non-common or broadcast pipe, applies
     * vertex-manager settings, sizes the app master from an estimate, and returns the Base64
     * protobuf plan.
     */
    private String createDagPlan() {
        // The exception message starts with a rerun marker holding the JSON
        // {"KEEP_SMODE":true,"DAG2":false} followed by "]", the same form getAppMasterPackage
        // uses.
        if (!allPipeAreSLX()) {
            Map<String, Boolean> mode = ImmutableMap.of("KEEP_SMODE", true, "DAG2", false);
            String val = new GsonBuilder().create().toJson(mode) + "]";
            throw new OdpsDag2Exception(
                "[RERUN_FOR_DAG2-" + val + ". Invaild dag2 mode with SL2");
        }
        String resolverName = "com.aliyun.fuxi.dag.examples.BuiltInResolverBySize";
        final DAG dag = DAG.create(user, jobName);
        boolean backupEnabled = false;

        for (final TaskDesc td : tasks.values()) {
            ProcessorDescriptor descriptor = ProcessorDescriptor.create(td.name);
            Vertex vertex;
            // Control vertices carry resolver settings instead of resources: size thresholds
            // default to 25 and 256 MB, and each candidate set is written as a comma-joined list
            // under candidate-<key>.
            if (td instanceof ControlTaskDesc) {
                ControlTaskDesc ctd = (ControlTaskDesc) td;
                Configuration resolverConfig = new Configuration();
                int broadcastSizeThreshold = settings.getIntOrDefaultVal("odps.sql.mapjoin.memory.max", 25);
                int broadcastRawSizeThreshold = settings
                    .getIntOrDefaultVal("odps.sql.mapjoin.raw.memory.max", 256);
                resolverConfig.setInt("threshold-size-in-MB", broadcastSizeThreshold);
                resolverConfig.setInt("threshold-raw-size-in-MB", broadcastRawSizeThreshold);
                resolverConfig.setBoolean("use-raw-memory-as-threshold", settings
                    .getBoolOrDefaultVal("odps.sql.mapjoin.use.raw.memory.threshold", true));

                Map<String, LinkedHashSet<String>> candidates = ctd.getCandidates();
                resolverConfig.setInt("num-of-candidates", candidates.size());
                for (Map.Entry<String, LinkedHashSet<String>> entry : candidates.entrySet()) {
                    resolverConfig.set(
                        "candidate-" + entry.getKey(),
                        StringUtils.join(entry.getValue().toArray(), ','));
                }
                vertex = Vertex.createControlVertex(td.name, descriptor, td.getInstNum());
                vertex.setConf(
                    "fuxi.resolver.class.name", resolverName);
                // The resolver configuration is stored as a Base64 string; a serialization
                // IOException is rethrown unchecked.
                try {
                    vertex.setConf(
                        "fuxi.resolver.configuration.key.entry",
                        FuxiUtils.createBase64StringFromConf(resolverConfig));
                } catch (IOException e) {
                    throw new FuxiUncheckedException(
                        "Failed to serialize resolver config due to " + e.getMessage());
                }
            } else {
                // Non-control vertices use instCount and the task's memory, CPU, GPU and custom
                // resource; the memory may have been set by calcMemory earlier in parse().
                vertex = Vertex.create(td.name, descriptor, td.instCount, Resource.newInstance(td.getResMem(),
                    td.getResCpu(), td.getResGpu(), ResourceUtils.extractCustomizedDescription(td.getResource())));
            }
            // set some vertex configuration from JobDesc
            if (td.getMaxAssignCount() != null) {
                vertex.setConf(
                    "fuxi.am.vertex.max.taskattempt.concurrency.per-node", td.getMaxAssignCount());
            }
            if (td.isCollectStat()) {
                // These 0.5 fractions only survive on vertices that are never an edge destination,
                // because every emitted edge resets its destination to 1.0.
                vertex.setConf("fuxi.shuffle-vertex-manager.min-src-fraction", "0.5f");
                vertex.setConf("fuxi.shuffle-vertex-manager.max-src-fraction", "0.5f");
            }

            if (td.hasDataSink()) {
                vertex.setConf(
                    "fuxi.vertex.has.external.output",
                    String.valueOf(true));
            }
            // set limit number conditions, this is vertex-level conditions
            if (!td.aggregatedLimitConditions.isEmpty()) {
                vertex.setConf("fuxi.vertex.min-src-num-record-list",
                    td.aggregatedLimitConditions);
            }
            dag.addVertex(vertex);
            // If any task enables backups, speculation is turned on for the whole DAG at the end.
            if (Boolean.valueOf(td.backups.get("Enable").toString())) {
                backupEnabled = true;
            }
        }

        // Merges all Pipelines between the same src:dst pair into one config, in pipe order; e.g.
        // two pipes A to B with source ops o1 and o2 give AccessPoint "o1,o2".
        Map<String, EdgeConfig> edgeId2Config = new HashMap<>();

        for (PipeDesc pipe : pipes) {
            if (pipe instanceof Pipeline) {
                Pipeline pipeline = (Pipeline) pipe;
                if (pipeline == null) {
                    throw new IllegalArgumentException("cannot cast PipeDesc to Pipeline: " + pipe);
                }
                String edgeId = pipeline.getSrcTask() + ":" + pipeline.getDstTask();
                EdgeConfig edgeConfig = edgeId2Config.get(edgeId);
                if (edgeConfig == null) {
                    edgeConfig = new EdgeConfig();
                    edgeConfig.processPipe(pipeline);
                    edgeId2Config.put(edgeId, edgeConfig);
                } else {
                    edgeConfig.processPipe(pipeline);
                }
            }

            // MODE_COMMON input and output pipes create no edges. Their operator names are
            // appended, comma-separated, to the vertex's external input or output list. Broadcast
            // pipelines pass here and get an edge below, and any other common pipe throws.
            if (pipe.getMode().equals(FuxiConstants.FuxiLegacyShuffleMode.MODE_COMMON.name())) {
                if (pipe instanceof InputPipe) {
                    InputPipe inputPipe = (InputPipe) pipe;
                    String inputVertexName = inputPipe.getDstTask();
                    Vertex inputVertex = dag.getVertex(inputVertexName);
                    if (inputVertex == null) {
                        throw new IllegalArgumentException("Cannot find vertex " + inputVertexName);
                    }
                    String sourceOp =
                        inputVertex.getConf().get("VERTEX_EXTERNAL_INPUT_OP");
                    if (sourceOp == null) {
                        sourceOp = inputPipe.getDstOp();
                    } else {
                        sourceOp = sourceOp + "," + inputPipe.getDstOp();
                    }
                    inputVertex.setConf("VERTEX_EXTERNAL_INPUT_OP", sourceOp);
                } else if (pipe instanceof OutputPipe) {
                    OutputPipe outputPipe = (OutputPipe) pipe;
                    String outputVertexName = outputPipe.getSrcTask();
                    Vertex outputVertex = dag.getVertex(outputVertexName);
                    if (outputVertex == null) {
                        throw new IllegalArgumentException("Cannot find vertex " + outputVertexName);
                    }
                    String sinkOp =
                        outputVertex.getConf().get("VERTEX_EXTERNAL_OUTPUT_OP");
                    if (sinkOp == null) {
                        sinkOp = outputPipe.getSrcOp();
                    } else {
                        sinkOp = sinkOp + "," + outputPipe.getSrcOp();
                    }
                    outputVertex.setConf("VERTEX_EXTERNAL_OUTPUT_OP", sinkOp);
                } else if (pipe instanceof Pipeline &&
                    (((Pipeline) pipe).getShuffleType().equalsIgnoreCase("broadcast"))) {
                    // do nothing
                } else {
                    throw new IllegalArgumentException(
                        "Mode common must be either input pipe or output pipe, illegal pipe from "
                            + pipe.getSrcTask() + " to " + pipe.getDstTask());
                }
            }
        }

        // Numbers edge descriptors; it only advances for Pipelines, so descriptor names follow the
        // order of pipeline edges.
        int index = 0;
        for (PipeDesc pipe : pipes) {
            String fuxiMode = pipe.getMode();
            String shuffle = "common";
            if (pipe instanceof Pipeline) {
                shuffle = ((Pipeline) pipe).getShuffleType();
            }

            // Common-mode pipes that are not broadcast were already folded into vertex settings
            // and get no edge.
            if (fuxiMode.equals(FuxiConstants.FuxiLegacyShuffleMode.MODE_COMMON.name()) &&
                !shuffle.equalsIgnoreCase("broadcast")) {
                continue;
            }

            // Every pipe between the same two tasks reads the same merged config, so duplicate
            // pipes yield identical payloads.
            String edgeId = pipe.getSrcTask() + ":" + pipe.getDstTask();
            Configuration inputConfig = new Configuration();
            inputConfig.set(
                "AccessPoint", edgeId2Config.get(edgeId).getSrcAccessPointStr());
            inputConfig.set(
                "Mode", edgeId2Config.get(edgeId).getModeStr());
            inputConfig.set(
                "CarrierMode", edgeId2Config.get(edgeId).getCarrierModeStr());
            // Copies Mode and CarrierMode from the input config; the output descriptor carries the
            // destination access points and the input descriptor the source ones.
            Configuration outputConfig = new Configuration(inputConfig);
            outputConfig.set(
                "AccessPoint", edgeId2Config.get(edgeId).getDstAccessPointStr());

            EdgeProperty edgeProperty;
            try {
                edgeProperty = EdgeProperty.create(
                    EdgeProperty.DataMovementType.SCATTER_GATHER,
                    EdgeProperty.DataSourceType.PERSISTED,
                    EdgeProperty.SchedulingType.SEQUENTIAL,
                    OutputDescriptor.create("outFromSrc_" + index)
                        .setUserPayload(FuxiUtils.createUserPayloadFromConf(outputConfig)),
                    InputDescriptor.create("inputToDst_" + index)
                        .setUserPayload(FuxiUtils.createUserPayloadFromConf(inputConfig)));
            } catch (IOException e) {
                throw new RuntimeException("Failed to create edge payload ",  e);
            }

            Vertex dstVertex = dag.getVertex(pipe.getDstTask());
            Vertex srcVertex = dag.getVertex(pipe.getSrcTask());
            // use config to control the threshold for starting reducer
            dstVertex.setConf("fuxi.shuffle-vertex-manager.min-src-fraction", "1.0f");
            dstVertex.setConf("fuxi.shuffle-vertex-manager.max-src-fraction", "1.0f");
            // auto parallelism is off unless enabled below
            dstVertex.setConf(
                "fuxi.shuffle-vertex-manager.enable.auto-parallel", String.valueOf(false));

            // Auto parallelism is enabled only for non-map destinations with an ideal data size
            // and no positive user-set reducer or joiner instance count; map destinations always
            // keep it off.
            TaskDesc td = tasks.get(pipe.getDstTask());
            if (!(td instanceof MapTaskDesc)) {
                boolean hasUserDopSetting = false;
                if (td instanceof ReduceTaskDesc) {
                    if (settings.getIntOrDefaultVal("odps.sql.reducer.instances", -1) > 0) {
                        hasUserDopSetting = true;
                    }
                } else if (td instanceof JoinTaskDesc) {
                    if (settings.getIntOrDefaultVal("odps.sql.joiner.instances", -1) > 0) {
                        hasUserDopSetting = true;
                    }
                }
                boolean enableDP = td.idealDataSize != null && !hasUserDopSetting;
                if (enableDP) {
                    dstVertex.setConf("fuxi.shuffle-vertex-manager.enable.auto-parallel",
                        String.valueOf(true));
                    dstVertex.setConf("fuxi.shuffle-vertex-manager.desired-task-input-size",
                        String.valueOf(td.idealDataSize));
                }
            }
            if (srcVertex.isControlVertex()) {
                // A destination fed by a control vertex has its record-count limit list emptied.
                dstVertex.setConf("fuxi.vertex.min-src-num-record-list", "");
            }
            Edge e = Edge.create(srcVertex, dstVertex, edgeProperty);
            // Parallel pipes between the same vertices try to add the same edge; the "already
            // defined" error is swallowed so only the first edge is kept, and any other error is
            // rethrown.
            try {
                dag.addEdge(e);
            } catch (IllegalArgumentException ilae) {
                if (!ilae.getMessage().contains("already defined")) {
                    throw ilae;
                }
            }
            if (pipe instanceof Pipeline) {
                Pipeline pipeline = (Pipeline) pipe;
                // Recursive shuffle puts separate plugins on the intermediate and destination
                // vertices from one config; the fan-in limit defaults to 1000, and the aggregation
                // ratio is set only when the shuffle was not added for the DAG 2.0 constraint.
                if (pipeline.recursiveShuffleInfo != null) {
                    boolean useTreeAllocation = settings.getBoolOrDefaultVal(
                        "odps.enable.tree.allocation.for.recursive.shuffle", false);
                    Configuration pluginConfig = new Configuration();
                    pluginConfig.setInt("fuxi.recursive-shuffle-max-fanin-size",
                        settings.getIntOrDefaultVal("odps.sql.recursive.shuffle.fanin.limit", 1000));
                    if (!pipeline.recursiveShuffleInfo.isAddedForDag2Constaint()) {
                        pluginConfig.setFloat("fuxi.recursive-shuffle-aggregation-datasize-ratio",
                            (float) settings.getDoubleOrDefaultVal("odps.sql.recursive.shuffle.aggregation.limit", 1));
                    }

                    Vertex src = dag.getVertex(pipeline.getSrcTask());
                    Vertex intermediate = dag.getVertex(pipeline.recursiveShuffleInfo.getTreeAggrId());
                    Vertex dst = dag.getVertex(pipeline.getDstTask());
                    // running logic needs to be injected into plugin
                    intermediate.setVertexManagerPlugin(
                        RecursiveBuilder.createConfigBuilder(pluginConfig)
                            .setIntermediateVertexManager(true)
                            .build()
                    ).setConf("fuxi.shuffle-vertex-manager.enable.auto-parallel", String.valueOf(false));
                    // The destination re-enables auto parallelism that the edge loop had turned
                    // off, while the intermediate vertex keeps it off.
                    dst.setVertexManagerPlugin(
                        RecursiveBuilder.createConfigBuilder(pluginConfig)
                            .setIntermediateVertexManager(false)
                            .build()
                    ).setConf(
                        "fuxi.shuffle-vertex-manager.enable.auto-parallel", String.valueOf(true));

                    // relax strong schedule unit constraint on src and intermediate vertices
                    if (useTreeAllocation) {
                        src.setConf("fuxi.vertex.enforce.single.schedule.unit", String.valueOf(false));
                        intermediate.setConf(
                            "fuxi.vertex.enforce.single.schedule.unit",
                            String.valueOf(false));
                        intermediate.setConf(
                            "fuxi.vertex.recursive-shuffle-tree-allocation", String.valueOf(true));
                    }
                }
                ++index;
            }
        }

        // cleanup tmp file or not after job finish
        boolean cleanTmpFileAfterwards = settings.getBoolOrDefaultVal("odps.job.delete.pipeline.shuffle.files.on.terminated", true);
        dag.setConf("fuxi.am.dag.cleanup.on.completion", String.valueOf(cleanTmpFileAfterwards));
        dag.setConf("fuxi.am.speculation.enabled", String.valueOf(backupEnabled));

        // Overwrites the master CPU and memory with the estimate for this DAG; the JVM heap falls
        // back to 2048 and 8192 MB when the estimate omits it.
        Map<String, Long> res = AmResourceEstimator.estimateResource(dag);
        logger.info("AMResource", res.toString());
        resource.put("CPU", res.getOrDefault("CPU", res.get("CPU")).intValue());
        resource.put("Memory", res.getOrDefault("Memory", res.get("Memory")).intValue());
        int xms = res.getOrDefault("JvmXms", 2048L).intValue();
        int xmx = res.getOrDefault("JvmXmx", 8192L).intValue();
        String javaHome =
            settings.getStrOrDefaultVal("alsario.odps.jre.home", "/usr/ali/ali-jre8u65-b17-3/");

        // With default heaps this yields -Xms2048M -Xmx8192M; the command ends in -cp, and the
        // worker suffix set in populateAmParam supplies the class and argument.
        String javaCommand =
            String.format(
                "%s/bin/java -Xms%sM -Xmx%sM -XX:+UseG1GC -cp", javaHome, xms, xmx);
        amParam.put("WORKER_PREFIX", javaCommand);
        DagProtos.DagPlan plan = dag.createDag(
            getAmConfigFromSetting(), null, null, true, null);

        // Encodes the plan's protobuf bytes with standard Base64.
        return Base64.getEncoder().encodeToString(plan.toByteArray());
    }

    private Configuration getAmConfigFromSetting() {
        String TREE_AGGREGATE = "treeAggregate";
        String AUTO_PARALLELISM = "autoParallelism";
        Configuration conf = new Configuration();
        // Expects comma-separated key:value pairs, e.g.
        // "treeAggregate:true,autoParallelism:false". Keys match case-insensitively, unknown keys
        // and parts without exactly one colon are ignored, and Boolean.valueOf makes any value
        // other than "true" false.
        String amConfig = settings.getStrOrDefaultVal("odps.java.am.config", "");
        if (amConfig != null && !amConfig.isEmpty()) {
            String[] parts = StringUtils.split(amConfig, ',');
            for (String part : parts) {
                String[] kvp = StringUtils.split(part, ':');
                if (kvp.length == 2) {
                    if (kvp[0].equalsIgnoreCase(TREE_AGGREGATE)) {
                        conf.setBoolean(
                            "fuxi.shuffle-vertex-manager.enable.tree-aggregate",
                            Boolean.valueOf(kvp[1]));
                    } else if (kvp[0].equalsIgnoreCase(AUTO_PARALLELISM)) {
                        conf.setBoolean(
                            "fuxi.shuffle-vertex-manager.enable.auto-parallel",
                            Boolean.valueOf(kvp[1]));
                    }
                }
            }
        }
        return conf;
    }

    public void addColIntoSchema(String from, String name, Integer type) {
        // Creates the inner map on first use for a source; a repeated column name overwrites its
        // earlier type.
        if (!schema.containsKey(from)) {
            schema.put(from, new HashMap<>());
        }
        schema.get(from).put(name, type);
    }

    public Integer getColType(String from, String name) {
        // An unknown source or column throws instead of returning null.
        if (schema.containsKey(from) && schema.get(from).containsKey(name)) {
            return schema.get(from).get(name);
        }
        throw new RuntimeException("Invalid reference:" + from + ":" + name);
    }

    private boolean allPipeAreSLX() {
        // Only Pipelines are checked, so input and output pipes never fail the test; the first
        // offending pipeline is logged and stops the scan.
        for (PipeDesc p : pipes) {
            if (!(p instanceof Pipeline)) {
                continue;
            }
            Pipeline pipe = (Pipeline) p;
            if (!pipe.getMode().equalsIgnoreCase("MODE_SLX") &&
                !pipe.getMode().equalsIgnoreCase("MODE_COMMON")) {
                logger.info("SrcTask", pipe.getSrcTask(), "DestTask", pipe.getDstTask(), "Mode", pipe.getMode());
                return false;
            }
        }
        return true;
    }

    /**
     * Inner class kept in four parallel lists, one entry per processed pipe, so position i in each
     * joined string refers to the same pipe.
     */
    private class EdgeConfig {

        public EdgeConfig() {
        }

        private List<String> srcAccessPoints = new ArrayList<>();
        private List<String> dstAccessPoints = new ArrayList<>();
        private List<String> modes = new ArrayList<>();
        private List<String> carrierModes = new ArrayList<>();

        public void processPipe(Pipeline pipe) {
            // Reads the pipe's fields directly, so null entries are joined as they are.
            srcAccessPoints.add(pipe.srcOp);
            dstAccessPoints.add(pipe.dstOp);
            modes.add(pipe.mode);
            carrierModes.add(pipe.carrierMode);
        }

        public String getSrcAccessPointStr() {
            return StringUtils.join(srcAccessPoints.toArray(new String[]{}), ',');
        }

        public String getDstAccessPointStr() {
            return StringUtils.join(dstAccessPoints.toArray(new String[]{}), ',');
        }

        public String getModeStr() {
            return StringUtils.join(modes.toArray(new String[]{}), ',');
        }

        public String getCarrierModeStr() {
            return StringUtils.join(carrierModes.toArray(new String[]{}), ',');
        }

    }

    /**
     * 更新jobName，加上task id和job id前缀
     */
    private void resetJobName() {
        // Only a name with exactly two underscore parts and a numeric second part is renamed, e.g.
        // "sql_3" becomes "<taskId>_3_sql_3". A non-numeric second part throws
        // NumberFormatException.
        Context context = Context.getInstance();
        String[] split = jobName.split("_");
        // A renamed name always has at least four parts, so a repeated call leaves it unchanged.
        if (split.length != 2) {
            return;
        }
        int jobId = Integer.parseInt(split[1]);
        jobName = context.getTaskId() + "_" + jobId + "_" + jobName;

    }

    public String getJavaHome() {
        return settings.getStrOrDefaultVal("alsario.odps.jre.home", "/usr/ali/ali-jre8u65-b17-3/");
    }

    public String getPyHome() {
        return "/usr/ali/python-2.7";
    }

    /**
     * LD_LIBRARY_PATH is searched left to right, so the Java server library directory placed first
     * takes precedence; the list ends with the working directory.
     */
    public String getLdPath() {
        String ldPath = getPyHome()
            + "/lib"
            + ":lib"
            + ":/alsario/lib64"
            + ":/usr/local/lib/"
            + ":/usr/ali/odps-pypy/"
            + ":.";
        // java server libs go first on the path
        ldPath = getJavaHome() + "/lib/amd64/server:" + ldPath;
        return ldPath;
    }

    private void calcMemory() {
        // For each task, reserves frame memory, splits the rest between reader buffers, writer
        // buffers and sort buffers, and writes the sizes as task parameters.
        for (TaskDesc td : tasks.values()) {
            long userMem = td.calcUserMem().intValue();
            long frameMem = 0L;
            long totalMem = td.getResMem() + userMem;
            double frameRatio = settings.getDoubleOrDefaultVal("odps.sql.frame.reserve.memory.ratio", 0.2);
            if (frameRatio < 1.0) {
                Double mm = td.getResMem() * frameRatio;
                frameMem = mm.longValue();
            }
            userMem += frameMem;
            // Equals the task memory minus the frame share, scaled by 2^20 to the byte units of
            // the buffers; e.g. 1024 with ratio 0.2 reserves 204 and leaves 820 << 20 bytes.
            long available = Long.valueOf(totalMem - userMem) << 20;

            long mergeIn = 0L;
            long dispatchOut = 0L;
            long sortNum = 0L;
            // Default per-stream sizes are 512 KiB for reading and 320 KiB for writing.
            long rbuf = 512 << 10;
            long wbuf = 320 << 10;

            // A map-reduce input merges one stream per source instance. An SLX input counts one
            // sort plus 48 MiB / 512 KiB = 96 streams, and any other input counts 8.
            for (Pipeline p : td.getInPipes()) {
                if (p.getMode().equalsIgnoreCase("MODE_MAP_REDUCE")) {
                    mergeIn += tasks.get(p.getSrcTask()).instCount;
                } else if (p.getMode().equalsIgnoreCase("MODE_SLX")) {
                    sortNum += 1;
                    mergeIn += (48 << 20) / rbuf;
                } else {
                    mergeIn += (4 << 20) / rbuf;
                }
            }

            double rRatio = settings
                .getDoubleOrDefaultVal("odps.sql.reader.streambuffer.ratio", 1.4);

            // E.g. one SLX input with ratio 1.4 needs 1.4 * 96 * 524288, truncated to 70464307
            // bytes.
            Double dd = rRatio * mergeIn * rbuf;
            long rBufMem = dd.longValue();
            // A map-reduce output counts one sort and one dispatch, an SLX output one dispatch per
            // destination instance, and any other output 4 MiB / 320 KiB = 12 by integer division.
            for (Pipeline p : td.getOutPipes()) {
                if (p.getMode().equalsIgnoreCase("MODE_MAP_REDUCE")) {
                    sortNum += 1;
                    dispatchOut += 1;
                } else if (p.getMode().equalsIgnoreCase("MODE_SLX")) {
                    dispatchOut += tasks.get(p.getDstTask()).instCount;
                } else {
                    dispatchOut += (4 << 20) / wbuf;
                }
            }
            long wBufMem = dispatchOut * wbuf;

            long bufLimit = available;
            // With any sort present, buffers may take only a fraction of available memory (half by
            // default), leaving the rest for sorting.
            if (sortNum != 0) {
                Double v = available * settings
                    .getDoubleOrDefaultVal("odps.sql.reader.buffer.ratio.max", 0.5);
                bufLimit = v.longValue();
            }
            long rLimit = 0L, wLimit = 0L;
            // Splits the buffer limit between reading and writing in proportion to their demand; a
            // side with no demand gets 0.
            if (rBufMem > 0) {
                rLimit = Double.valueOf(bufLimit * (Double.valueOf(rBufMem)
                    .doubleValue() / (rBufMem + wBufMem))).longValue();
            }
            if (wBufMem > 0) {
                wLimit = Double.valueOf(bufLimit * (Double.valueOf(wBufMem)
                    .doubleValue() / (rBufMem + wBufMem))).longValue();
            }

            long rBufSize = 0L;
            // Only a reader demand above its share is shrunk; the per-stream size is then the
            // capped total divided by the ratio and stream count, rounded up, with a warning below
            // 160 KiB. Otherwise the default 512 KiB stays.
            if (rBufMem > 0 && rBufMem > rLimit) {
                rBufMem = rLimit;

                if (mergeIn > 0) {
                    Double v = Math.ceil(rBufMem / rRatio / mergeIn);
                    rBufSize = v.longValue();
                    if (rBufSize < settings
                        .getLongOrDefaultVal("odps.job.streamline2.min.streambuf", 160 << 10)) {
                        logger.warning("Task", td.name, "MergeIn", String.valueOf(mergeIn),
                            "Ratio", String.valueOf(rRatio), "BufLimit", String.valueOf(bufLimit));
                    }
                }
            } else {
                rBufSize = rbuf;
            }
            long wBufSize = 0L;
            // Writer buffers are capped the same way; the per-stream size is the capped total over
            // the dispatch count, rounded up.
            if (wBufMem > 0 && wBufMem > wLimit) {
                wBufMem = wLimit;
                if (dispatchOut > 0) {
                    Double v = Math.ceil((double) wBufMem / dispatchOut);
                    wBufSize = v.longValue();
                }
            } else {
                wBufSize = wbuf;
            }

            // Map-reduce inputs receive the reader buffer size and ratio; SLX inputs receive the
            // writer buffer size.
            for (Pipeline p : td.inPipes) {
                if (p.getMode().equalsIgnoreCase("MODE_MAP_REDUCE")) {
                    td.addParameter("/GlobalFlag/StreamBufSizeForStreamline2",
                        String.valueOf(rBufSize));
                    td.addParameter("/GlobalFlag/executionengine_Streamline2ReaderBufferSize",
                        String.valueOf(rBufSize));
                    td.addParameter("/GlobalFlag/executionengine_Streamline2ReaderStreamBufferRatio",
                        String.valueOf(rRatio));
                    td.addParameter("ReaderBufferSize",
                        String.valueOf(rBufSize));
                } else if (p.getMode().equalsIgnoreCase("MODE_SLX")) {
                    td.addParameter("/GlobalFlag/executionengine_Streamline2WriterBufferSize",
                        String.valueOf(wBufSize));
                }
            }

            // Memory left after both buffer totals goes to sorting; a negative remainder throws.
            long lMem = available - rBufMem - wBufMem;
            if (lMem < 0) {
                logger.warning("Task", td.name, "ReadBufMem", String.valueOf(rBufMem),
                    "WriteBufMem", String.valueOf(wBufMem), "DispatchOut",
                    String.valueOf(dispatchOut), "Available", String.valueOf(available),
                    "BufLimit", String.valueOf(bufLimit));
                throw new RuntimeException(
                    "too limited memory for task " + td.getTaskName());
            }
            long sortMem = 0L;
            if (sortNum > 0) {
                // Splits the remainder evenly across sorts but never below the minimum (256 MiB by
                // default), e.g. 400 MiB for two sorts gives 200 MiB, which is raised to 256 MiB
                // each.
                sortMem = lMem / sortNum;

                long minSort = settings
                    .getLongOrDefaultVal("odps.job.streamline2.min.sortbuf", 256 << 20);
                if (sortMem < minSort) {
                    logger.warning("Task", td.name, "SortNum", String.valueOf(sortNum),
                        "LeftMem", String.valueOf(lMem), "MinSortMem", String.valueOf(minSort));
                    sortMem = minSort;
                }
            }

            long prev = 0L;
            for (Pipeline p : td.getInPipes()) {
                prev += tasks.get(p.getSrcTask()).instCount;
            }
            if (prev > settings.getLongOrDefaultVal("odps.sql.disablecompress.instance.threshold",
                0)) {
            }
            td.addParameter("SortBufferMemory", String.valueOf(sortMem));
            // totalMem is narrowed to int below, so values at or above Integer.MAX_VALUE are
            // rejected first.
            if (totalMem >= Integer.MAX_VALUE) {
                throw new RuntimeException(
                    "task memory is overflow:" + td.getTaskName() + ", " + totalMem);
            }
            // Memory already present in the task's protobuf is kept; only tasks without it get the
            // computed total.
            if (!td.taskPb.hasMemory()) {
                td.setResourceMem(Long.valueOf(totalMem).intValue());
            }
        }
    }

    private void getAppMasterPackage() {
        // An explicit package setting always wins. Otherwise non-DAG2 jobs use a fixed job master,
        // and DAG 2.0 requires the flighting AM package, throwing the rerun exception when that
        // package is absent.
        if (settings.hasKey("odps.sql.executionengine.job.master.package")) {
            description.put("ExecutableUri",
                settings.getStrOrDefaultVal("odps.sql.executionengine.job.master.package", ""));
        } else {
            if (!settings.isUsingDag20()) {
                description
                    .put("ExecutableUri", "package://aos_fuxi/job_master/fuxi_job_master");
            } else {
                GlobalFlag flag = DependencyProvider.getDependencyFactory().getGlobalFlag();
                String flightingAm = "aos_fuxigraph_" + flag.getStringValue("odps_task_job_package");
                if (!isPackageExist(flightingAm)) {
                    Map<String, Boolean> mode = ImmutableMap.of("KEEP_SMODE", true, "DAG2", false);
                    String val = new GsonBuilder().create().toJson(mode) + "]";
                    throw new OdpsDag2Exception(
                            "[RERUN_FOR_DAG2-" + val + ". Package " + flightingAm + " is not exists.");
                }
                description.put("ExecutableUri", "package://"
                    + flightingAm + "/fuxi-dag.jar");
            }
        }
    }
}
