/*
 * Describes one task of a distributed execution job, built from the physical operator tree in a
 * Pot.Task; Gson writes the non-transient @SerializedName fields out as the task's runtime
 * configuration. The constructor scans the operator tree several times: it registers column types
 * with the job, validates operators, collects sink counters, and gathers user functions, serde
 * jars and file-format flags. Later, calcInstNum rebuilds inPipes and outPipes from the job's
 * pipes and fixes instCount. parse then fills the backup, memory, parameter and machine-preference
 * fields. getParameters reads both instCount and the pipe lists, so calcInstNum has to run before
 * parse for those values to be filled in.
 */
package com.aliyun.odps.sqltask.job.description;

import alsario.odps.ExpressionProtos;
import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.OrderProtos;
import alsario.odps.PartitionSpecProtos;
import alsario.odps.StorageDescriptorProtos;
import alsario.odps.pot.AggregateProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.FilterProtos;
import alsario.odps.pot.HashJoinProtos;
import alsario.odps.pot.LanguageSourceProtos;
import alsario.odps.pot.MergeJoinProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SchemaProtos;
import alsario.odps.pot.SelectProtos;
import alsario.odps.pot.Shuffledhashjoin;
import alsario.odps.pot.Streamlineread;
import alsario.odps.pot.Streamlinewrite;
import alsario.odps.pot.Tablescan;
import alsario.odps.pot.Tablesink;
import alsario.odps.pot.WindowProtos;

import com.aliyun.fuxi.common.Constants;
import com.aliyun.odps.compiler.explain.UserFunction;
import com.aliyun.odps.compiler.util.PotTypesToHiveTypesConvertor;
import com.aliyun.odps.meta2.util.ExpressionUtil;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.GlobalFlag;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.odps.sqltask.project.ClusterInfo;
import com.aliyun.odps.utils.StringUtils;
import com.google.common.collect.ImmutableMap;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskDesc {

  /**
   * The operator tree of this protobuf is what every analysis in this class walks. Its id becomes
   * the task name used to match pipes and to look up this task in the job.
   */
  protected transient Pot.Task taskPb;
  protected transient String name;

  protected transient JobDesc job;
  /**
   * These are ids of upstream tasks, resolved through job.getTaskDescList() for depth and instance
   * totals. Copying them into a HashSet collapses duplicate ids, so a parent listed twice is
   * counted once.
   */
  protected transient Set<String> parents;
  /**
   * These maps go from class name to class path and are filled by analyzeUserFunction. A second
   * function with the same class name replaces the first entry.
   */
  protected transient Map<String, String> pyUdfs = new HashMap<>();
  protected transient Map<String, String> javaUdfs = new HashMap<>();
  /**
   * Both pipe lists are cleared and refilled by hasEnforcedInstance, so they stay empty until
   * calcInstNum has run.
   */
  protected transient List<Pipeline> inPipes = new ArrayList<>();
  protected transient List<Pipeline> outPipes = new ArrayList<>();

  // FuxiJob and job available clusters, all of those clusters access permissions should be authenticated
  protected transient Set<String> clusters = new HashSet<>();
  protected transient Logger logger = SqlTaskLogger.getLogger();
  /**
   * This is set by setSubprocess. When true, getParameters switches the executable, the worker
   * class and the binary path to the subprocess variants.
   */
  protected transient boolean subprocess = false;
  /**
   * This is appended to the package name to form execUri. getParameters replaces it first for dag2
   * and then, if the subprocess mode is on, for that mode, so the subprocess value wins.
   */
  protected transient String binName = "/execution_task";
  protected transient Context context = Context.getInstance();
  /**
   * Several places set this to true: an external table scan or sink, any Java UDF, or an external
   * table whose storage handler is not in the C++ list. Nothing in this class sets it back to
   * false.
   */
  protected transient boolean hasJni = false;
  protected transient List<String> userSerdeResources = new ArrayList<>();
  /**
   * This becomes true once any external source or sink uses all-builtin formats, and it is never
   * reset.
   */
  protected transient boolean isBuiltinHiveFileFormat = false;
  protected transient boolean hasDataSink = false;
  protected transient boolean enforcedInst = false;
  /**
   * This stays null unless the cluster setting parses to a positive integer. It keeps the original
   * string form.
   */
  protected transient String maxAssignCount = null;
  /**
   * This stays null until an overwrite table sink with at least one counter is seen. Each entry is
   * a three-item list of uid, value type and aggregation.
   */
  protected transient List<List<String>> sinkCounters;
  protected transient boolean hasCollectStat = false;
  /**
   * A value of -1 means no table sink declared a bucket count. When several sinks declare one, the
   * last sink in the operator tree wins.
   */
  protected transient int sinkBuckets =-1;
  /**
   * This stays empty unless dag2 is on and some limited read has an unsorted upstream writer, as
   * built at the end of checkOp.
   */
  protected transient String aggregatedLimitConditions = "";
  protected transient boolean hasShuffleJoin = false;
  protected transient boolean hasDynamicPart = false;
  /**
   * checkOp fills this with table-sink ids, and collectSinkCounters sorts it before use.
   */
  protected transient List<String> sinkIds = new ArrayList<>();

  /**
   * An external table whose storage_handler parameter names one of these classes is treated as not
   * needing JNI. Any other handler, or no handler at all, counts as needing JNI.
   */
  private static final List<String> BUILT_IN_CPP_STORAGE_HANDLERS = Arrays.asList("com.aliyun.odps.OrcStorageHandler",
    "com.aliyun.odps.TableStoreStorageHandler", "com.aliyun.odps.JdyStorageHandler");
  private static final List<String> BUILT_IN_JAVA_STORAGE_HANDLERS =
      Arrays.asList("com.aliyun.odps.CsvStorageHandler", "com.aliyun.odps.TsvStorageHandler",
          "com.aliyun.odps.TextStorageHandler", "com.aliyun.odps.jdbc.JdbcStorageHandler");

  /**
   * A storage descriptor counts as builtin only when its input format, output format and
   * serialization library each appear in these three lists.
   */
  private static final List<String> HIVE_BUILTIN_INPUT_FORMATS = Arrays
      .asList("org.apache.hadoop.mapred.SequenceFileInputFormat", "org.apache.hadoop.mapred.TextInputFormat",
          "org.apache.hadoop.hive.ql.io.RCFileInputFormat", "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat",
          "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat",
          "org.apache.hadoop.hive.ql.io.avro.AvroContainerInputFormat");
  private static final List<String> HIVE_BUILTIN_OUTPUT_FORMATS = Arrays
      .asList("org.apache.hadoop.hive.ql.io.HiveSequenceFileOutputFormat",
          "org.apache.hadoop.mapred.TextOutputFormat", "org.apache.hadoop.hive.ql.io.RCFileOutputFormat",
          "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat",
          "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat",
          "org.apache.hadoop.hive.ql.io.avro.AvroContainerOutputFormat");
  private static final List<String> HIVE_BUILTIN_SERIALIZATION_LIBS = Arrays
      .asList("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe",
          "org.apache.hadoop.hive.serde2.columnar.LazyBinaryColumnarSerDe",
          "org.apache.hadoop.hive.ql.io.orc.OrcSerde", "org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe",
          "org.apache.hadoop.hive.serde2.avro.AvroSerDe");


  /**
   * Only these annotated fields are serialized. The transient fields above are excluded, and null
   * values such as idealDataSize, estimate or machineReq are left out by Gson's default settings.
   */
  @SerializedName("InstanceRunningMode")
  protected String runningMode;
  @SerializedName("TaskWorkerClassName")
  protected String workerClassName;
  /**
   * A value of -1 means the count is not decided yet. setInstCount only ever raises it, while
   * setEnforcedParallelism and forceResetInstCount overwrite it.
   */
  @SerializedName("InstanceCount")
  protected int instCount = -1;
  @SerializedName("RetryTimes")
  protected int retryTimes = 3;
  @SerializedName("SchedulerType")
  protected String schedulerType = "LOCALITY";
  /**
   * A LinkedHashMap keeps keys in insertion order in the output. The resource getters return -1
   * for any key that is missing.
   */
  @SerializedName("Resource")
  protected Map<String, Integer> resource = new LinkedHashMap<>();
  /**
   * This starts with every job flag and then gets the fixed keys from getParameters, which replace
   * any flag of the same name. Insertion order is kept.
   */
  @SerializedName("Parameters")
  protected Map<String, Object> params = new LinkedHashMap<>();
  @SerializedName("BackupInstance")
  protected Map<String, Object> backups = new LinkedHashMap<>();
  @SerializedName("ExecutableUri")
  protected String execUri;
  /**
   * When set to null, the field drops out of the output. setEnforcedParallelism and the
   * dynamic-partition case use this to turn dynamic parallelism off.
   */
  @SerializedName("IdealDataSize")
  protected Integer idealDataSize = null;
  @SerializedName("TaskEstimate")
  protected Map<String, Integer> estimate = null;
  @SerializedName("MachineModelReq")
  protected Map<String, String> machineReq = null;

  /**
   * The steps run in a required order. collectSchema registers this task's column types before
   * checkOp validates them with isPrimitiveType, and checkOp fills sinkIds before
   * collectSinkCounters reads them. analyzeUserSerdes ORs into hasJni, so a true value set earlier
   * by analyzeUserFunction is kept.
   */
  protected TaskDesc(JobDesc job, Pot.Task task, List<String> parents) {

    this.taskPb = task;
    this.name = task.getId();
    this.parents = new HashSet<>(parents);
    this.job = job;
    // With no setting, each instance is retried 3 times.
    this.retryTimes = job.getSettings().getIntOrDefaultVal("odps.job.instance.retry.times", 3);
    // Process reuse is on by default, which gives ONE_PROCESS_PER_INSTANCE. Setting it to false
    // gives the non-reused mode.
    this.runningMode = job.getSettings().getBoolOrDefaultVal("odps.job.worker.reuse", true) ?
        "ONE_PROCESS_PER_INSTANCE" : "NON_REUSED_PROCESS_PER_INSTANCE";

    collectSchema();

    if (taskPb.hasIdealDataSize()) {
      idealDataSize = taskPb.getIdealDataSize();
    }

    checkOp();

    // Get sink counter info
    collectSinkCounters();

    // Load max assign count
    loadMaxAssignCount();

    // analyze user function to set spe mem
    analyzeUserFunction();

    // analyze user defined serdes/jni
    analyzeUserSerdes();

    // analyze hive builtin file format
    analyzeFileFormat();

  }

  /**
   * Only tables whose parameters include EXTERNAL=TRUE are checked. A match on either a scan or a
   * sink is enough to set the builtin-format flag.
   */
  private void analyzeFileFormat() {
    for (Pot.PhysicalOperator op : taskPb.getOperatorTreeList()) {
      if (op.hasDataSource() && op.getDataSource().hasTableScan() && isExternal(
          op.getDataSource().getTableScan().getParametersList())) {
        checkBuiltinHiveFileFormat(op.getDataSource().getTableScan().getSd());
      }
      if (op.hasDataSink() && op.getDataSink().hasTableSink() && isExternal(
          op.getDataSink().getTableSink().getParametersList())) {
        checkBuiltinHiveFileFormat(op.getDataSink().getTableSink().getSd());
      }
    }
  }

  /**
   * The method returns early, leaving the flag unchanged, when the serde parameters carry a
   * resources key in any letter case. Otherwise all three format names must be listed. For
   * example, TextInputFormat with TextOutputFormat and LazySimpleSerDe sets the flag, while the
   * same pair with an unlisted serde does not.
   */
  private void checkBuiltinHiveFileFormat(StorageDescriptorProtos.StorageDescriptor sd) {
    if (sd.hasSerdeInfo()) {
      for (KeyValuePropertyProtos.KeyValueProperty keyValueProperty : sd.getSerdeInfo().getParametersList()) {
        if (keyValueProperty.getKey().equalsIgnoreCase("resources")) {
          return;
        }
      }
    }
    if (sd.hasInputFormat() && HIVE_BUILTIN_INPUT_FORMATS.contains(sd.getInputFormat()) && sd.hasOutputFormat()
      && HIVE_BUILTIN_OUTPUT_FORMATS.contains(sd.getOutputFormat()) && sd.hasSerdeInfo()
      && sd.getSerdeInfo().hasSerializationLib() && HIVE_BUILTIN_SERIALIZATION_LIBS.contains(
      sd.getSerdeInfo().getSerializationLib())) {
      isBuiltinHiveFileFormat = true;
    }
  }

  /**
   * For each external scan or sink, the method updates hasJni and records any jar resources named
   * in its serde parameters.
   */
  private void analyzeUserSerdes() {
    for (Pot.PhysicalOperator op : taskPb.getOperatorTreeList()) {
      if (op.hasDataSource() && op.getDataSource().hasTableScan() && isExternal(
          op.getDataSource().getTableScan().getParametersList())) {
        // The OR with the current value keeps the flag true once any earlier table needed JNI.
        hasJni = hasJni() || externalTableNeedJni(op.getDataSource().getTableScan().getParametersList());
        Tablescan.TableScan tablescan = op.getDataSource().getTableScan();
        if (tablescan.hasSd() && tablescan.getSd().hasSerdeInfo()) {
          addUserSerdeResources(tablescan.getSd().getSerdeInfo().getParametersList());
        }
      }
      if (op.hasDataSink() && op.getDataSink().hasTableSink() && isExternal(
          op.getDataSink().getTableSink().getParametersList())) {
        hasJni = hasJni() || externalTableNeedJni(op.getDataSink().getTableSink().getParametersList());
        Tablesink.TableSink tablesink = op.getDataSink().getTableSink();
        if (tablesink.hasSd() && tablesink.getSd().hasSerdeInfo()) {
          addUserSerdeResources(tablesink.getSd().getSerdeInfo().getParametersList());
        }
      }
    }
  }

  /**
   * The method returns false only when a storage_handler key (matched ignoring case) names a
   * listed C++ handler exactly. A missing handler parameter also yields true.
   */
  private boolean externalTableNeedJni(List<KeyValuePropertyProtos.KeyValueProperty> taleScanParamList) {
    if (taleScanParamList.stream().anyMatch(
      kv -> kv.getKey().equalsIgnoreCase("storage_handler") && BUILT_IN_CPP_STORAGE_HANDLERS.contains(kv.getValue()))) {
      return false;
    }
    // TODO: support java builtin storage handler.
    return true;
  }
  /**
   * Only keys named resources (in any case) are read. Each comma-separated entry is cut after the
   * first "/resources/" if that text appears past position 0, and only names ending in .jar are
   * kept. For example, "p/resources/a.jar,b.txt" adds "a.jar" and drops "b.txt".
   */
  private void addUserSerdeResources(List<KeyValuePropertyProtos.KeyValueProperty> paramsList) {
    for (KeyValuePropertyProtos.KeyValueProperty kv : paramsList) {
      if (kv.getKey().equalsIgnoreCase("resources")) {
        String resources = kv.getValue();
        for (String resource : resources.split(",")) {
          int ind = resource.indexOf("/resources/");
          resource = ind > 0 ? resource.substring(ind + "/resources/".length()) : resource;
          if (resource.endsWith(".jar")) {
            userSerdeResources.add(resource);
          }
        }
      }
    }
  }

  /**
   * The key must be exactly "EXTERNAL", but the value may be TRUE in any case. The
   * checkExternalTable overloads instead ignore case on the key.
   */
  private boolean isExternal(List<KeyValuePropertyProtos.KeyValueProperty> tableParams) {
    return tableParams.stream().anyMatch(kv -> kv.getKey().equals("EXTERNAL") && kv.getValue().equalsIgnoreCase("TRUE"));
  }

  public String getTaskName() {
    return name;
  }

  public List<List<String>> getSinkCounters() {
    return sinkCounters;
  }

  public Map<String, String> getPyUdfs() {
    return pyUdfs;
  }

  public Map<String, String> getJavaUdfs() {
    return javaUdfs;
  }

  public boolean isCollectStat() {
    return hasCollectStat;
  }

  /**
   * parseIOPipes adjusts Memory before getParameters copies getResMem() into params, so these two
   * calls must stay in this order.
   */
  protected void parse() {

    getBackupInstance();
    parseIOPipes();
    getParameters();
    getPreferMachine();
  }

  public List<Pipeline> getInPipes(){
    return this.inPipes;
  }

  public List<Pipeline> getOutPipes(){
    return this.outPipes;
  }

  public void addParameter(String key, String val) {
    params.put(key, val);
  }

  public Map<String, Integer> getResource() {
    return resource;
  }

  /**
   * Each resource getter returns -1 when its key has never been put into resource.
   */
  public int getResCpu() {
    return resource.getOrDefault("CPU", -1);
  }

  public int getResGpu() {
    return resource.getOrDefault("FUXI_GPU", -1);
  }

  public int getResMem() {
    return resource.getOrDefault("Memory",-1);
  }

  public void setResourceMem(Integer val) {
    resource.put("Memory", val);
  }

  /**
   * If an enforcement rule in hasEnforcedInstance applies, that count is final. Otherwise, the
   * first non-broadcast input pipe picks the count from the parents' total. A task with a shuffle
   * join only caps that total, while any other task scales it down by depth. setInstCount can only
   * raise the count, so a larger value set earlier, for example by a language source, is kept.
   */
  public void calcInstNum() {

    boolean enforced = hasEnforcedInstance();
    if (enforced) {
      return;
    }

    // calculate instance count
    for (Pipeline p : inPipes) {
      if (p.getShuffleType().equalsIgnoreCase("broadcast")) {
        continue;
      }

      // The total sums over every parent, not only the source task of this pipe.
      Integer total = getParentsTotalInst();
      if (hasShuffleJoin) {
        setInstCount(gatherInstance(total));
        logger.info("Calculate inst",String.valueOf(instCount),"Task",name,"Parents inst",String.valueOf(total));
      } else {
        setInstCount(degressionInstance(total));
      }

      // the DAG only need the first shuffle input
      break;
    }

    // The labeled block lets the inner break leave both the loop and the if once a Values operator
    // is found.
    noValues:
    if (instCount <= 0) {
      for (Pot.PhysicalOperator op : taskPb.getOperatorTreeList()) {
        if (op.hasValues()) {
          setEnforcedParallelism(1, true, "no input except values");
          break noValues;
        }
      }
    }

    // This is reached, for example, when every input is broadcast, no rule forced a count, and the
    // tree has neither a Values operator nor a language source with a positive instance count.
    if (instCount <= 0) {
      throw new RuntimeException(String.format("Invalid inst count %s for task:%s", instCount, name));
    }
  }

  public int getInstNum() {
    return instCount;
  }

  /**
   * Fills params and the serialized fields for launching the task. It relies on instCount and
   * inPipes from calcInstNum and on the memory already adjusted by parseIOPipes.
   */
  protected void getParameters() {
    // setup worker
    if (job.getSettings().isOnline() && !job.getSettings().isUsingDag20()) {
      workerClassName = "ExecutionEngineOnlineWorker";
    } else {
      workerClassName = "ExecutionEngineWorker";
    }
    // The job flags go in first, so the fixed keys written below replace any flag of the same
    // name.
    params.putAll(job.getSettings().getAllFlags());
    params.put("TaskWorkerClassName", workerClassName);

    // The package is chosen in this order: the dedicated package when dag2 and the setting are
    // both on, then an explicitly named package, then a default name built from a global flag. The
    // last two choices must already exist in the job, or the method throws.
    boolean useDedicatedPackageForJavaAm = false;
    if (job.getSettings().isUsingDag20()) {
      binName = "/execution_task_dag2";
      useDedicatedPackageForJavaAm = job.getSettings().getBoolOrDefaultVal("odps.use.dedicated.package.for.java.am", false);
    }
    boolean userExecPackage = job.getSettings().hasKey("odps.sql.executionengine.job.name");

    String packageName;
    if (useDedicatedPackageForJavaAm) {
      packageName = FuxiConstants.DEDICATED_EXECUTION_TASK_USED_BY_JAVA_AM;
    } else if (userExecPackage) {
      packageName = job.getSettings().getStrOrDefaultVal("odps.sql.executionengine.job.name", "");
      if (!job.isPackageExist(packageName)) {
        throw new RuntimeException("Package " + packageName + " is not exists.");
      }
    } else {
      GlobalFlag globalFlag = DependencyProvider.getDependencyFactory().getGlobalFlag();
      packageName = "execution_task_" + globalFlag.getStringValue("odps_task_job_package");
      if (!job.isPackageExist(packageName)) {
        throw new RuntimeException("Package " + packageName + " is not exists.");
      }
    }

    // not enable subprocess for online job
    setSubprocess();

    params.put("Memory", getResMem());
    params.put("Name", name);
    // This is stored as a string and is "-1" if calcInstNum never set a count.
    params.put("InstanceCount", String.valueOf(instCount));
    params.put("JobUser", job.getSettings().getStrOrDefaultVal("alsario.user.name", "cmoye"));
    params.put("JobName", job.getJobName());
    params.put("/SetEnv/PATH", "/usr/ali/python-2.7/bin:/usr/ali/bin:/sbin:/usr/sbin:/bin:/usr/bin");
    params.put("/SetEnv/PYTHONPATH", ".:lib/python");
    params.put("/SetEnv/PYTHONHOME", job.getPyHome());
    params.put("/SetEnv/JAVA_HOME", job.getJavaHome());
    params.put("/SetEnv/LD_LIBRARY_PATH", job.getLdPath());

    // shuffle params
    Boolean useTmpFile = job.getSettings().useTempFileShuffle();
    params.put("useTempFile", useTmpFile);
    // Index 0 holds the JSON for inputs and index 1 holds the JSON for outputs.
    List<String>  info = getInputOutput();
    params.put("inputs", info.get(0));
    params.put("outputs", info.get(1));

    // pangu access
    params.put("PanguClustersAccess", getPanguClusters());

    //udf monitor
    Long timeout = job.getSettings().getLongOrDefaultVal("odps.sql.udf.timeout", 1800L);
    if (timeout > 0) {
      params.put("/GlobalFlag/fuxi_EnableInstanceMonitor", "true");
      params.put("/GlobalFlag/fuxi_InstanceMonitorTimeout", timeout);
    }

    // This branch overrides the executable file, the worker class field and binName. The
    // TaskWorkerClassName entry already put into params keeps its earlier value.
    if (subprocess) {
      params.put("/GlobalFlag/ganjiang_operator_subprocess", 1);
      params.put("/GlobalFlag/odps_streaming_use_hyperbox", "false");
      params.put("TaskExecutableFile", job.getSettings().isUsingDag20() ?
        "secure_execution_task_dag2" : "secure_execution_task");
      workerClassName = "TrustedWorker";
      binName = job.getSettings().isUsingDag20() ? "/trusted_worker_dag2" : "/trusted_worker";
    } else {
      params.put("/GlobalFlag/ganjiang_sandbox_abi_trap", false);
      params.put("/SetEnv/LD_PRELOAD", "lib/monkeybox_preload.so");
    }

    execUri = "package://" + packageName + binName;

    // task estimate
    Integer taskHisTime = job.getSettings().getTaskHisTime(name);
    // An estimate is sent only when the history duration is positive, and estimate otherwise stays
    // null.
    if (taskHisTime > 0) {
      estimate = ImmutableMap.of("HistoryDuration", taskHisTime);
    }

    // disable dynamic parallelism
    if (hasDynamicPart) {
      idealDataSize = null;
    }

  }

  /**
   * For each read operator, the method finds the in-pipe whose dstOp matches its id, ignoring
   * case. Writes are matched the same way against out-pipes by srcOp. If several pipes match, the
   * last one wins, and operators with an empty mode or shuffle type are skipped. Both maps are
   * written as JSON with HTML escaping off, so characters such as '=' and '<' are kept as they
   * are.
   */
  private List<String> getInputOutput() {
    // Arrays.asList gives a fixed-size list, so set works on it but add would throw.
    List<String> ret = Arrays.asList("","");
    Map<String, Object> in = new HashMap<>();
    Map<String, Object> out = new HashMap<>();
    for (Pot.PhysicalOperator op : taskPb.getOperatorTreeList()) {
      if (op.hasStreamlineRead()) {
        Streamlineread.StreamlineRead sr = op.getStreamlineRead();
        String mode = "";
        String shuffleType = "";
        for (Pipeline pipe : inPipes) {
          if (pipe.dstOp.equalsIgnoreCase(sr.getId())) {
            mode = pipe.getMode();
            shuffleType = pipe.getShuffleType();
          }
        }
        if (!mode.isEmpty() && !shuffleType.isEmpty()) {
          in.putAll(formatInputOutput(sr.getId(), mode, shuffleType));
        }
      }
      if (op.hasStreamlineWrite()) {
        Streamlinewrite.StreamlineWrite sw = op.getStreamlineWrite();
        String mode = "";
        String shuffleType = "";
        for (Pipeline pipe : outPipes) {
          if (pipe.srcOp.equalsIgnoreCase(sw.getId())) {
            mode = pipe.getMode();
            shuffleType = pipe.getShuffleType();
          }
        }
        if (!mode.isEmpty() && !shuffleType.isEmpty()) {
          out.putAll(formatInputOutput(sw.getId(), mode, shuffleType));
        }
      }
    }
    ret.set(0, new GsonBuilder().disableHtmlEscaping().create().toJson(in));
    ret.set(1, new GsonBuilder().disableHtmlEscaping().create().toJson(out));
    return ret;
  }

  /**
   * Returns a one-entry map keyed by the operator id. Broadcast writers default to sqrt(instCount)
   * for maxcopy and its fourth root for mincopy; when the mapjoin copy setting is present, it
   * replaces both. For example, instCount 100 gives maxcopy 10 and mincopy 3. Other operators
   * default both values to "2". isBroadcast only matches write operators, so read operators always
   * take the non-broadcast path.
   */
  private Map<String, Object> formatInputOutput(String op, String mode, String shuffleType) {
    String app = job.getSettings().getStrOrDefaultVal("odps.job.shuffle.appname", "BIGFILE_APPNAME");
    String part = job.getSettings().getStrOrDefaultVal("odps.job.shuffle.partname", "BIGFILE_PARTNAME");
    Map<String, Object> ios = new HashMap<>();
    ios.put("key",getDestOp(op));
    ios.put("app", app);
    ios.put("part", part);
    ios.put("mode", mode);
    String maxcopy; String mincopy;
    if (isBroadcast(op)) {
      maxcopy = String.valueOf(job.getSettings().getIntOrDefaultVal("odps.sql.mapjoin.shuffle.copy", (int)Math.sqrt(instCount)));
      mincopy = String.valueOf(job.getSettings().getIntOrDefaultVal("odps.sql.mapjoin.shuffle.copy", (int)Math.sqrt(Math.sqrt(instCount))));
    } else {
      maxcopy = job.getSettings().getStrOrDefaultVal("odps.job.shuffle.maxcopy", "2");
      mincopy = job.getSettings().getStrOrDefaultVal("odps.job.shuffle.mincopy", "2");
    }
    ios.put("maxcopy",maxcopy);
    ios.put("mincopy",mincopy);
    boolean useTmp = job.getSettings().useTempFileShuffle();
    ios.put("useTempFile",useTmp ? "on" : "off");
    if (!shuffleType.isEmpty()) {
      ios.put("shuffleType", shuffleType);
    }
    return ImmutableMap.of(op, ios);
  }

  /**
   * Backup instances are on by default, with a maximum of 200 for the last-instance count.
   */
  private void getBackupInstance() {
    boolean enable = job.getSettings().getBoolOrDefaultVal("odps.sql.backupinstance.enabled", true);
    backups.put("Enable", enable);
    backups.put("MaxLastInstanceNum", job.getSettings().getIntOrDefaultVal(
        "odps.sql.backupinstance.max.last.instance.num", 200));
  }


  /**
   * Adds the job's own cluster, then the cluster of each scanned table location (the table
   * location when it has no partitions, otherwise each partition's location), then the output of
   * each OutputPipe sourced from this task. The result is joined with ';'. Because clusters is a
   * HashSet, the order of names is not fixed.
   */
  private String getPanguClusters(){
    // Package & task output

    clusters.add(job.getClusterName());

    // Table location
    for (Pot.PhysicalOperator op : taskPb.getOperatorTreeList()) {
      if (op.hasDataSource() && op.getDataSource().hasTableScan()) {
        Tablescan.TableScan ts = op.getDataSource().getTableScan();
        if (ts.getPartitionsCount() == 0) {
          getClusterFromLocation(ts.getSd().getLocation());
        } else {
          for (PartitionSpecProtos.PartitionSpec part : ts.getPartitionsList()) {
            getClusterFromLocation(part.getSd().getLocation());
          }
        }
      }
    }

    // C2C PipeHandler
    for (PipeDesc p : job.getPipes()) {
      if (!(p instanceof OutputPipe)) {
        continue;
      }
      if (p.getSrcTask().equalsIgnoreCase(name)) {
        OutputPipe pipe = (OutputPipe) p;
        getClusterFromLocation(pipe.getOutput());
      }
    }

    return StringUtils.join(clusters.toArray(), ";");
  }

  /**
   * Languages are matched ignoring case, and functions in other languages are dropped. Having any
   * Java UDF marks the task as JNI.
   */
  private void analyzeUserFunction() {
    List<UserFunction> funcs = new ArrayList<>();
    analyzeUserCode(taskPb.getOperatorTreeList(), funcs);
    for (UserFunction func : funcs) {
      if (func.language.equalsIgnoreCase("JAVA")) {
        javaUdfs.put(func.className, func.classPath);
      } else if (func.language.equalsIgnoreCase("PYTHON")) {
        pyUdfs.put(func.className, func.classPath);
      }
    }
    if (!javaUdfs.isEmpty()) {
      hasJni = true;
    }
  }

  /**
   * Returns true only for a write operator in this task whose id matches, ignoring case, and whose
   * distribution is BROADCAST.
   */
  private boolean isBroadcast(String opName) {
    for (Pot.PhysicalOperator op : taskPb.getOperatorTreeList()) {
      if (op.hasStreamlineWrite() && op.getStreamlineWrite().getId().equalsIgnoreCase(opName)) {
        Streamlinewrite.StreamlineWrite sw = op.getStreamlineWrite();
        if (sw.hasDist() && sw.getDist() == Streamlinewrite.StreamlineWrite.Distribution.BROADCAST) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * A read operator in this task is keyed by its own id. A write operator is mapped to the dstOp
   * of the job Pipeline that starts from this task at that srcOp. If neither is found, the method
   * throws.
   */
  private String getDestOp(String opName) {

    for (Pot.PhysicalOperator op : taskPb.getOperatorTreeList()) {
      if (op.hasStreamlineRead() && op.getStreamlineRead().getId().equalsIgnoreCase(opName)) {
        // self sink
        return opName;
      }
    }

    for (PipeDesc p : job.getPipes()) {
      if (p.getSrcTask().equalsIgnoreCase(name) && p instanceof Pipeline) {
        Pipeline pipe = (Pipeline) p;
        if (pipe.getSrcOp().equalsIgnoreCase(opName)) {
          return pipe.getDstOp();
        }
      }
    }

    throw new RuntimeException("can't find dest op for writer:" + opName);
  }

  /**
   * A task with no parents has depth 1, and every other task is one deeper than its deepest
   * parent. For example, the chain A→B→C gives C depth 3. Nothing is cached, so each call walks
   * the ancestors again.
   */
  protected int getTreeDepth() {
    int deep = 0;
    for (String id : parents) {
      TaskDesc td = job.getTaskDescList().get(id);
      int x = td.getTreeDepth();
      if (x > deep) {
        deep = x;
      }
    }
    return deep + 1;
  }

  /**
   * Only columns that have a reference are registered with the job, keyed by that reference's from
   * and name and storing the type's enum number.
   */
  private void transSchema(SchemaProtos.Schema schema) {
    for (SchemaProtos.Schema.Columns col: schema.getColumnsList()) {
      if (col.hasReference()) {
        job.addColIntoSchema(col.getReference().getFrom(), col.getReference().getName(), col.getType().getNumber());
      }
    }
  }

  /**
   * Because this is an else-if chain, each operator adds the schema of only the first matching
   * kind.
   */
  protected void collectSchema() {
    for (Pot.PhysicalOperator op : taskPb.getOperatorTreeList()) {
      if (op.hasApply()) {
        transSchema(op.getApply().getSchema());
      } else if (op.hasHashAggregate()) {
        transSchema(op.getHashAggregate().getSchema());
      } else if (op.hasStreamedAggregate()) {
        transSchema(op.getStreamedAggregate().getSchema());
      } else if (op.hasStreamlineWrite()) {
        transSchema(op.getStreamlineWrite().getSchema());
      } else if (op.hasStreamlineRead()) {
        transSchema(op.getStreamlineRead().getSchema());
      } else if (op.hasDataSource()) {
        transSchema(op.getDataSource().getSchema());
      } else if (op.hasWindow()) {
        transSchema(op.getWindow().getSchema());
      } else if (op.hasUnionAll()) {
        transSchema(op.getUnionAll().getSchema());
      } else if (op.hasSelect()) {
        transSchema(op.getSelect().getSchema());
      } else if (op.hasValues()) {
        transSchema(op.getValues().getSchema());
      }
    }
  }

  /**
   * Looks up the type number that transSchema stored for this reference. It throws with the given
   * message plus the reference when that number is 7 or higher.
   */
  private void isPrimitiveType(String msg, ExpressionProtos.Reference ref) {
    Integer type = job.getColType(ref.getFrom(), ref.getName());
    if (type >= 7) {
      throw new UnsupportedOperationException(msg + ref.toString());
    }
  }

  /**
   * check the upstreamSw is a proper order sw.
   */
  private boolean isUpstreamSwSorted(String upstreamSwId) {
    // Missing parent tasks and a null id are skipped, so in those cases the method returns false.
    for (String upstreamTask : parents) {
      TaskDesc upstreamTaskDesc = job.getTaskDescList().get(upstreamTask);

      if (upstreamTaskDesc == null) {
        continue;
      }

      if (upstreamSwId == null) {
        continue;
      }

      for (Pot.PhysicalOperator sourceOp : upstreamTaskDesc.taskPb.getOperatorTreeList()) {
        if (sourceOp.hasStreamlineWrite() && upstreamSwId.equals(sourceOp.getStreamlineWrite().getId())) {
          Streamlinewrite.StreamlineWrite upstreamSw = sourceOp.getStreamlineWrite();
          List<OrderProtos.Order> orders = upstreamSw.getSortByList();
          if (orders != null && !orders.isEmpty()) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * A single pass over the operators both rejects unsupported shapes and sets the flags that later
   * steps read: sinkIds, sinkBuckets, hasCollectStat, hasDataSink, hasShuffleJoin and
   * hasDynamicPart.
   */
  protected void checkOp() {

    String errorMsg = "ODPS-0000000:Invalid query - Expression that returns map/array value is NOT supported in <partition by>/<order by>/<group by>/<on condition>.";
    List<String> limitConditions = new ArrayList<>();

    for (Pot.PhysicalOperator op : taskPb.getOperatorTreeList()) {

      // Under dag2, a limited read whose upstream writer has no sort order is recorded as the
      // writer id, the key-value separator and the limit.
      if (job.getSettings().isUsingDag20() && op.hasStreamlineRead()) {
        Streamlineread.StreamlineRead sr = op.getStreamlineRead();
        if (sr.hasLimit() && !isUpstreamSwSorted(sr.getParentId())) {
          limitConditions.add(sr.getParentId() + Constants.KEY_VALUE_SEPARATOR + sr.getLimit());
        }
      }

      // Only table scans, language sources and the third listed source kind are accepted.
      if (op.hasDataSource()) {
        if (!op.getDataSource().hasTableScan() && !op.getDataSource().hasLanguageSource()
          && !op.getDataSource().hasJdySource()) {
          throw new UnsupportedOperationException("Unsupported datasource op " + op.getDataSource().getId());
        }
      }

      // A sink of any of the four accepted kinds sets hasDataSink. A table sink also records its
      // id and, if present, its bucket count.
      if (op.hasDataSink()) {
        if (op.getDataSink().hasTableSink()) {
          sinkIds.add(op.getDataSink().getId());
          if (op.getDataSink().getTableSink().hasSd() && op.getDataSink().getTableSink().getSd().hasNumBuckets()) {
            sinkBuckets = op.getDataSink().getTableSink().getSd().getNumBuckets();
          }
        }
        if (op.getDataSink().hasAdhocSink() && op.getDataSink().getAdhocSink().hasCollectStats() && op.getDataSink()
            .getAdhocSink().getCollectStats()) {
          hasCollectStat = true;
        }
        if (!op.getDataSink().hasTableSink() && !op.getDataSink().hasAdhocSink() && !op.getDataSink().hasFakeSink()
          && !op.getDataSink().hasMetaSink()) {
          throw new UnsupportedOperationException("Unsupported datasink op " + op.getDataSink().getId());
        }
        hasDataSink = true;
      }

      // check join
      if (op.hasShuffledHashJoin()) {
        hasShuffleJoin = true;
        int count = op.getShuffledHashJoin().getJoinItemsCount();
        for (int i = 0; i < count; i++) {
          Shuffledhashjoin.ShuffledHashJoin.JoinItems item  = op.getShuffledHashJoin().getJoinItems(i);
          if (item.getJoinType().getNumber() == 0 && (item.getLeftFiltersCount() > 0 || item.getRightFiltersCount() > 0)) {
            throw new UnsupportedOperationException("ODPS-0130071:Semantic analysis exception - Invalid filter in INNER JOIN.");
          }
          if (i != 0 && item.getLeftFiltersCount() > 0) {
            throw new UnsupportedOperationException("ODPS-0130071:Semantic analysis exception - Invalid filter in MULTI-JOIN.");
          }
        }
      }
      // Merge joins also count as shuffle joins, which makes calcInstNum cap the parent total
      // instead of scaling it down.
      if (op.hasMergeJoin()) {
        hasShuffleJoin = true;
      }

      // check column type
      boolean compatible = job.getSettings().getBoolOrDefaultVal("odps.sql.hive.compatible", false);
      if (!compatible && op.hasStreamlineWrite()) {
        for (ExpressionProtos.Reference ref : op.getStreamlineWrite().getShuffleByList()) {
          isPrimitiveType(errorMsg + " SW shuffle by ", ref);
        }
        for (OrderProtos.Order ref : op.getStreamlineWrite().getSortByList()) {
          isPrimitiveType(errorMsg + " SW sort by ", ref.getColumn());
        }
      }
      if (!compatible && op.hasStreamlineRead()) {
        for (OrderProtos.Order ref : op.getStreamlineRead().getSortByList()) {
          isPrimitiveType(errorMsg + " SR sort by ", ref.getColumn());
        }
      }
      if (op.hasHashAggregate()) {
        if (op.getHashAggregate().getSchema().getColumnsCount() == 0) {
          throw new UnsupportedOperationException("Aggregate schema can\\'t be empty");
        }
        if (!compatible) {
          for (ExpressionProtos.Reference ref : op.getHashAggregate().getGroupByColumnsList()) {
            isPrimitiveType(errorMsg + " HashAggr group by ", ref);
          }
        }
      }
      if (op.hasStreamedAggregate()) {
        if (op.getStreamedAggregate().getSchema().getColumnsCount() == 0) {
          throw new UnsupportedOperationException("Aggregate schema can\\'t be empty");
        }
        if (!compatible) {
          for (ExpressionProtos.Reference ref : op.getStreamedAggregate().getGroupByColumnsList()) {
            isPrimitiveType(errorMsg + " StreamedAggr group by ", ref);
          }
        }
      }
      if (op.hasWindow()) {
        for (WindowProtos.Window.Functions func : op.getWindow().getFunctionsList()) {
          for (Expression.Parameter param : func.getFunction().getPartitionByList()) {
            if (param.hasReference()) {
              isPrimitiveType(errorMsg + " window partition by ", param.getReference());
            }
          }
          for (Expression.WindowFunction.OrderBy order : func.getFunction().getOrderByList()) {
            if (order.hasParameter() && order.getParameter().hasReference()) {
              isPrimitiveType(errorMsg + " window order by ", order.getParameter().getReference());
            }
          }
        }
      }
      if (op.hasDataSink() && op.getDataSink().hasTableSink() && op.getDataSink().getTableSink().hasDynamicPartition()) {
        hasDynamicPart = true;
      }
    }

    // aggregate limit conditions of readers whose upstream writer is unsorted
    if (job.getSettings().isUsingDag20() && !limitConditions.isEmpty()) {
      aggregatedLimitConditions = StringUtils.join(
        limitConditions.toArray(new String[limitConditions.size()]), Constants.KEY_VALUE_PAIR_SEPARATOR);
    }
  }

  /**
   * The key is matched ignoring case. An external scan simply marks the task as JNI, and a null or
   * empty parameter list returns without changes.
   */
  private void checkExternalTable(Tablescan.TableScan ts) {
    if (ts.getParametersList() == null || ts.getParametersList().isEmpty()) {
      return;
    }
    boolean isExternal = ts.getParametersList().stream()
      .anyMatch(kv -> kv.getKey().equalsIgnoreCase("EXTERNAL") && kv.getValue().equalsIgnoreCase("true"));
    if (isExternal) {
      hasJni = true;
    }
  }

  /**
   * Writing an external table is allowed only for JDBC locations, or OSS locations with no
   * non-empty storage_handler and none of the listed alsario ORC/CFile formats or serdes. Anything
   * else throws. Allowed writes mark the task as JNI.
   */
  private void checkExternalTable(Tablesink.TableSink ts) {
    if (ts.getParametersList() == null || ts.getParametersList().isEmpty()) {
      return;
    }
    boolean isExternal = ts.getParametersList().stream()
      .anyMatch(kv -> kv.getKey().equalsIgnoreCase("EXTERNAL") && kv.getValue().equalsIgnoreCase("true"));
    if (isExternal) {
      // The location prefix is lowercased before the check, so "JDBC:" is accepted, but the
      // storage_handler key is matched case-sensitively here.
      if ((!ts.hasSd() || !ts.getSd().hasLocation() || !ts.getSd().getLocation().toLowerCase().startsWith("jdbc"))
        && (!ts.hasSd() || !ts.getSd().hasLocation() || !ts.getSd().getLocation().toLowerCase().startsWith("oss")
          || !ts.getParametersList().stream()
          .allMatch(kv -> !kv.getKey().equals("storage_handler") || kv.getValue().isEmpty())
          || ts.getSd().getOutputFormat().equals("com.aliyun.alsario.serde.AliOrcOutputFormat")
          || ts.getSd().getOutputFormat().equals("com.aliyun.alsario.serde.CFileOutputFormat")
          || ts.getSd().getSerdeInfo().getSerializationLib().equals("com.aliyun.alsario.serde.AliOrcSerDe")
          || ts.getSd().getSerdeInfo().getSerializationLib().equals("com.aliyun.alsario.serde.CFileSerDe"))) {
        throw new UnsupportedOperationException("Write external table is not supported yet.");
      }
      hasJni = true;
    }
  }

  /**
   * Each operator is handled by the first matching branch. Its scalar, table-valued and aggregate
   * expressions are added to functions through GenerationHelper, and external table checks run for
   * scans and sinks.
   */
  private void analyzeUserCode(List<Pot.PhysicalOperator> ops, List<UserFunction> functions) {

    for (Pot.PhysicalOperator op : ops) {
      if (op.hasDataSource() && op.getDataSource().hasLanguageSource()) {
        LanguageSourceProtos.LanguageSource ls = op.getDataSource().getLanguageSource();
        functions.add(new UserFunction(null, ls.getClassName(), UserFunction.FunctionType.UDF, ls.getLanguage().toString(),
            ls.getClassName(), ls.getClassPath()));
        // setInstCount only raises the count, so with several language sources the largest
        // instance count wins.
        setInstCount(ls.getInstanceCount());
      } else if (op.hasDataSource() && op.getDataSource().hasTableScan()) {
        Tablescan.TableScan ts = op.getDataSource().getTableScan();
        // check external table
       checkExternalTable(ts);
      } else if (op.hasDataSink() && op.getDataSink().hasTableSink()) {
        Tablesink.TableSink ts = op.getDataSink().getTableSink();
        // check external table
        checkExternalTable(ts);
        // check statistic counter
        for (Tablesink.StatisticCounter counter : ts.getCountersList()) {
          for (Expression.ScalarExpression udf : counter.getExprsList()) {
            GenerationHelper.analyzeUdf(udf, functions);
          }
        }
      } else if (op.hasApply()) {
        for (Expression.TableValuedFunction udtf : op.getApply().getUdtfsList()) {
          GenerationHelper.analyzeUdtf(udtf, functions);
        }
      } else if (op.hasHashAggregate()) {
        for (AggregateProtos.AggregationItem aggr : op.getHashAggregate().getAggregationItemsList()) {
          GenerationHelper.analyzeUdaf(aggr, functions);
        }
      } else if (op.hasStreamedAggregate()) {
        for (AggregateProtos.AggregationItem aggr : op.getStreamedAggregate().getAggregationItemsList()) {
          GenerationHelper.analyzeUdaf(aggr, functions);
        }
      } else if (op.hasHashJoin()) {
        HashJoinProtos.HashJoin join = op.getHashJoin();
        for (HashJoinProtos.HashJoin.JoinItems item : join.getJoinItemsList()) {
          for (Expression.ScalarExpression expr : item.getLeftFiltersList()) {
            GenerationHelper.analyzeUdf(expr, functions);
          }
          for (Expression.ScalarExpression expr : item.getRightFiltersList()) {
            GenerationHelper.analyzeUdf(expr, functions);
          }
          // Hash joins carry a single non-equal expression per item, whereas merge joins carry a
          // list of them.
          GenerationHelper.analyzeUdf(item.getNonEqualExpr(), functions);
        }
        functions.addAll(UserFunction.from(join));
      } else if (op.hasMergeJoin()) {
        MergeJoinProtos.MergeJoin join = op.getMergeJoin();
        for (MergeJoinProtos.MergeJoin.JoinItems item : join.getJoinItemsList()) {
          for (Expression.ScalarExpression expr : item.getLeftFiltersList()) {
            GenerationHelper.analyzeUdf(expr, functions);
          }
          for (Expression.ScalarExpression expr : item.getRightFiltersList()) {
            GenerationHelper.analyzeUdf(expr, functions);
          }
          for (Expression.ScalarExpression expr : item.getNonEqualExprsList()) {
            GenerationHelper.analyzeUdf(expr, functions);
          }
        }
        functions.addAll(UserFunction.from(join));
      } else if (op.hasSelect()) {
        SelectProtos.Select select = op.getSelect();
        for (SelectProtos.Select.Expressions expr : select.getExpressionsList()) {
          GenerationHelper.analyzeUdf(expr.getExpression(), functions);
        }
      } else if (op.hasFilter()) {
        FilterProtos.Filter filter = op.getFilter();
        GenerationHelper.analyzeUdf(filter.getCondition(), functions);
      } else if (op.hasShuffledHashJoin()) {
        throw new RuntimeException("shuffled hash is not supported yet");
      }
    }
  }


  /**
   * At most one non-broadcast input and one non-broadcast output are counted, so shuffleCount is
   * 0, 1 or 2. For example, Memory 1024 with both kinds present becomes 1536. This expects
   * resource to already hold a Memory entry.
   */
  private void parseIOPipes(){
    // calc shuffle count for mem
    Integer shuffleCount = 0;
    for (Pipeline p : inPipes) {
      if (p.getShuffleType().equalsIgnoreCase("broadcast")) {
        continue;
      }
      shuffleCount++;
      break;
    }

    for (Pipeline p : outPipes) {
      if (p.getShuffleType().equalsIgnoreCase("broadcast")) {
        continue;
      }
      shuffleCount++;
      break;
    }

    if (!taskPb.hasMemory()) {
      resource.put("Memory", resource.get("Memory") + 256 * shuffleCount);
    }
  }

  /**
   * Java UDFs add a third of getJvmMem(name). Python UDFs add the absolute value of the Python
   * memory setting, 256 by default. A hash join adds a quarter of the mapjoin maximum, once, but
   * only when that maximum exceeds 1024. For example, Python UDFs plus a hash join with a maximum
   * of 4096 give 256 + 1024 = 1280.
   */
  public Integer calcUserMem() {

    Integer userMem = 0;
    if (!javaUdfs.isEmpty()) {
      userMem += getJvmMem(name) / 3;
    }
    if (!pyUdfs.isEmpty()) {
      userMem += Math.abs(job.getSettings().getIntOrDefaultVal("odps.sql.udf.python.memory", 256));;
    }

    // Adjust resource for hash join
    Integer hjMem = Math.abs(job.getSettings().getIntOrDefaultVal("odps.sql.mapjoin.memory.max", 0));
    for (Pot.PhysicalOperator op : taskPb.getOperatorTreeList()) {
      if (op.hasHashJoin() && hjMem > 1024) {
        userMem += hjMem / 4;
        break;
      }
    }

    return userMem;

  }

  /**
   * Both overloads return 0 here, so calcUserMem adds nothing for Java UDFs unless a subclass
   * returns more.
   */
  protected Integer getJvmMem() {return 0;}
  protected Integer getJvmMem(String name) { return 0;}

  /**
   * The mode defaults to off and is never turned on in online mode. "auto" turns it on only when
   * there are Python or Java UDFs, while "on" turns it on unconditionally and also writes the
   * global flag.
   */
  private void setSubprocess() {
    // alsario.odps.sql.subprocess.mode: on/off/auto
    String flag = job.getSettings().getStrOrDefaultVal("alsario.odps.sql.subprocess.mode", "off");
    boolean isServiceMode = job.getSettings().isOnline();

    if (flag.equalsIgnoreCase("auto") && !isServiceMode && (!pyUdfs.isEmpty() || !javaUdfs.isEmpty())) {
      subprocess = true;
    }
    if (flag.equalsIgnoreCase("on") && !isServiceMode) {
      params.put("/GlobalFlag/ganjiang_operator_subprocess", 1);
      subprocess = true;
    }
  }

  /**
   * Drops the 8-character prefix and keeps the text before the first colon. For example, a
   * location continuing with "c1:1234/x" adds "c1", while "c1/x" with no colon adds all of "c1/x".
   */
  private void getClusterFromLocation(String location) {
    if (location.startsWith("pangu://")) {
      clusters.add(location.substring(8).split(":")[0]);
    }
  }

  /**
   * Overwrites instCount directly, skipping the raise-only rule of setInstCount, and marks the
   * count as enforced. Dynamic parallelism is turned off when disableDp is true.
   */
  protected void setEnforcedParallelism(int inst, boolean disableDp, String reason) {
    instCount = inst;
    enforcedInst = true;
    if (disableDp) {
      idealDataSize = null;
    }
    logger.info("Enforce inst", String.valueOf(inst), "Task", name, "Reason", reason, "DisableDP", String.valueOf(disableDp));
  }

  protected int getTaskInstFromSetting() {
    throw new RuntimeException("Not implement function:getTaskInstNum");
  }

  public boolean hasJni() {
    return hasJni;
  }

  /**
   * Returns true if any Python or Java UDF was found or the task needs JNI.
   */
  public boolean hasUserCode() {
    return !pyUdfs.isEmpty() || !javaUdfs.isEmpty() || hasJni;
  }

  public boolean hasDataSink() {
    return hasDataSink;
  }

  /**
   * Any exception, such as a missing or non-numeric setting, is swallowed and leaves
   * maxAssignCount null. Zero or negative values are ignored as well.
   */
  protected void loadMaxAssignCount() {
    try {
      String cnt = ClusterInfo.getSettingsValue(
          job.getSettings().getCurrProject(),
          "odps.reduce.max.assign.count.each.machine");
      if (Integer.valueOf(cnt) > 0) {
        maxAssignCount = cnt;
      }
    } catch (Exception e) {
    }
  }

  public String getMaxAssignCount() {
    return maxAssignCount;
  }

  /*
   * Counter UID: base64 of table name, counter id and partition spec
   */

  protected void collectSinkCounters() {
    // Sorting makes the counter list follow sink ids in a fixed order, whatever the order of the
    // operators in the tree.
    Collections.sort(sinkIds); // sinkIds should be sorted
    for(String id :sinkIds) {
      Tablesink.TableSink sink = null;
      for (Pot.PhysicalOperator op : taskPb.getOperatorTreeList()) {
        if (op.hasDataSink() && op.getDataSink().getId().equalsIgnoreCase(id)) {
          sink = op.getDataSink().getTableSink();
          break;
        }
      }
      if (sink == null) {
        throw  new RuntimeException(String.format("can't find data sink %s in task:%s", id, name));
      }
      // Only sinks that overwrite their table contribute counters.
      if (!sink.getIsOverwrite()) continue;
      if (sink.getCountersCount() > 0 && sinkCounters == null) {
        sinkCounters = new ArrayList<>();
      }

      for (Tablesink.StatisticCounter counter : sink.getCountersList()) {
        // For example, table t, counter c1 and a partition with key ds give "t c1 ds=<converted
        // value>/" before encoding. Without a partition, the uid is just "t c1". getBytes uses the
        // platform's default charset.
        String uid = sink.getTable() + " " + counter.getId();
        if (sink.hasPartition()) {
          uid += " ";
          List<PartitionSpecProtos.PartitionSpec.Items>  items = sink.getPartition().getItemsList();
          for (PartitionSpecProtos.PartitionSpec.Items kv : items) {
            uid += kv.getKey() + "=" + ExpressionUtil.convertConstant(kv.getValue()) + "/";
          }
        }
        uid = Base64.getEncoder().encodeToString(uid.getBytes());
        // This local name hides the task-name field inside the loop. Counter names are compared in
        // lowercase, and any name not listed here adds nothing.
        String name = counter.getName().toLowerCase();
        if (name.equals("table_count") || name.equals("null_value")
          || name.equals("expression_condition")) {
          sinkCounters.add(Arrays.asList(uid, "bigint", "count"));
        } else if (name.equals("column_max")) {
          // Max, min and sum take their value type from the first expression of the counter,
          // converted to a Hive type name, while the count kinds are always bigint.
          String type = PotTypesToHiveTypesConvertor.convert(counter.getExprs(0).getTypeInfo());
          sinkCounters.add(Arrays.asList(uid, type, "max"));
        } else if (name.equals("column_min")) {
          String type = PotTypesToHiveTypesConvertor.convert(counter.getExprs(0).getTypeInfo());
          sinkCounters.add(Arrays.asList(uid, type, "min"));
        } else if (name.equals("column_sum")) {
          String type = PotTypesToHiveTypesConvertor.convert(counter.getExprs(0).getTypeInfo());
          sinkCounters.add(Arrays.asList(uid, type, "sum"));
        }
      }
    }
  }

  /**
   * Only positive values larger than the current count are accepted. For example, starting at -1,
   * setting 5 gives 5, and a later 3 is only logged.
   */
  protected void setInstCount(int num) {
    if (num > 0 && num > instCount) {
      instCount = num;
    } else {
      logger.info(String
          .format("skip set inst count. Orig:%s, New:%s", instCount, num));
    }
  }

  /**
   * Sets any value, including zero or a negative one, without checks.
   */
  public void forceResetInstCount(int num) {
    instCount = num;
  }

  /**
   * First rebuilds the pipe lists, skipping non-Pipeline descriptors and pipes whose source or
   * destination task id starts with "C"; clearing first prevents duplicates when this is called
   * again. Then the rules are tried in order, and the first match fixes the count and returns
   * true: a hash-distributed upstream writer with no shuffle keys gives 1, then the optimizer's
   * enforced parallelism, then range input with sink buckets, then the task setting, then the
   * optimizer parallelism for tasks whose id does not start with "M".
   */
  protected boolean hasEnforcedInstance() {

    inPipes.clear();
    outPipes.clear();
    for (PipeDesc desc : job.getPipes()) {

      if (desc.getSrcTask().startsWith("C") || desc.getDstTask().startsWith("C")
          || !(desc instanceof Pipeline)) {
        continue;
      }
      if (desc.getDstTask().equalsIgnoreCase(name)) {
        inPipes.add((Pipeline) desc);
      }
      if (desc.getSrcTask().equalsIgnoreCase(name)) {
        outPipes.add((Pipeline) desc);
      }
    }

    // empty shuffle key, single instance
    for (Pipeline p : inPipes) {
      // Each source task must be present in the job's task map, because its operator tree is read
      // to find the writer.
      Pot.Task pb = job.getTaskDescList().get(p.getSrcTask()).taskPb;
      for (Pot.PhysicalOperator op : pb.getOperatorTreeList()) {
        if (op.hasStreamlineWrite()) {
          Streamlinewrite.StreamlineWrite sw = op.getStreamlineWrite();
          if (sw.getId().equalsIgnoreCase(p.srcOp) && sw.hasDist()
              && sw.getDist() == Streamlinewrite.StreamlineWrite.Distribution.HASH
              && sw.getShuffleByCount() == 0) {
            setEnforcedParallelism(1, true, "no shuffle key");
            return true;
          }
        }
      }
    }

    // optimizer parallelism
    if (taskPb.hasEnforcedParallelism()) {
      setEnforcedParallelism(taskPb.getEnforcedParallelism(), true, "optimizer enforce");
      return true;
    }

    // range partitions
    for (Pipeline p : inPipes) {
      if (p.getRangeParam() != null && sinkBuckets > 0) {
        setEnforcedParallelism(sinkBuckets, true, "range cluster buckets");
        return true;
      }
    }

    // task parallelism
    int num = getTaskInstFromSetting();
    if (num > 0) {
      setEnforcedParallelism(num, true, "user setting");
      return true;
    }

    if (taskPb.hasParallelism() && !taskPb.getId().startsWith("M")) {
      num = job.getSettings().getExplodePlan().calcExplodeInst(name, taskPb.getParallelism());
      // Unlike the other rules, this one keeps idealDataSize, so dynamic parallelism stays
      // possible.
      setEnforcedParallelism(num, false, "optimizer setting");
      return true;
    }

    return false;
  }

  /**
   * Reads each parent's current instCount, so a parent whose count is still -1 lowers the sum by
   * one.
   */
  protected Integer getParentsTotalInst() {
    Integer totalInst = 0;
    for (String p : parents) {
      TaskDesc td = job.getTaskDescList().get(p);
      totalInst += td.instCount;
    }

    return totalInst;
  }

  /**
   * The divisor is 3.0 at depth 1 and 3 − 0.5 × depth for greater depths, with a floor of 1.0. For
   * example, depth 2 gives 2.0, so a total of 100 becomes 50, while depth 4 or more leaves 100
   * unchanged. The result is truncated and then passed through gatherInstance.
   */
  protected Integer degressionInstance(Integer total) {
    int deep = getTreeDepth();
    double coefficient = 3.0;
    if (deep > 1) {
      coefficient -= 0.5 * deep;
    }
    coefficient = Double.max(1.0, coefficient);

    Double inst = total / coefficient;
    Integer ret= gatherInstance(inst.intValue());
    logger.info("Calculate inst",String.valueOf(ret),"Task",name,
            "Parents inst",String.valueOf(total), "Deep", String.valueOf(deep),
            "Ratio", String.valueOf(coefficient)) ;

    return ret;
  }

  /**
   * Caps the value at 1111 and turns 0 into 1. For example, 5000 gives 1111, while negative values
   * pass through unchanged.
   */
  protected Integer gatherInstance(Integer orig) {
    Integer ret = Integer.min(orig, 1111);
    ret = ret == 0 ? 1 : ret;

    return ret;
  }

  /**
   * This returns an empty key, so getPreferMachine sets no machine requirement here.
   */
  protected String getMachineReqKey() {
    return "";
  }

  /**
   * The setting is read even when the key is empty. machineReq is set only for a non-empty key
   * whose setting exists, and the value is stored in uppercase under Policy.
   */
  private void getPreferMachine() {
    String key = getMachineReqKey();
    String val = job.getSettings().getStrOrDefaultVal(key, null);
    if (key != null && !key.isEmpty() && val != null) {
      machineReq = ImmutableMap.of("Policy", val.toUpperCase());
    }
  }

  /**
   * Returns the live list, so callers see and share any later additions.
   */
  public List<String> getUserSerdeResources() {
    return userSerdeResources;
  }

  public boolean isBuiltinHiveFileFormat() {
    return isBuiltinHiveFileFormat;
  }

}
