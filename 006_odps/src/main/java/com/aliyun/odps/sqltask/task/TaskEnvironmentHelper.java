/*
 * Prepares the environment for running one compiled SQL plan as a job: it resets the scratch
 * directory, merges sandbox settings and records user-function resources, works out where and how
 * SELECT results are read back, adjusts the plan, and writes the plan and its configuration to
 * disk before building the job configuration. The public genFuxiPlan(OdpsDataTask, DataTaskDetail)
 * runs these steps in a fixed order: resource handling, genSelectInfo, postProcessPot,
 * handleSettingsFromPot, then the overload that saves files, resolves volumes, writes the Java
 * policy and asks for the job config. Several steps write into the shared settings maps. The
 * instance counter tempDirIndex gives each temporary result directory a distinct path.
 */
package com.aliyun.odps.sqltask.task;

import alsario.odps.ColumnDescriptionProtos;
import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.PartitionSpecProtos;
import alsario.odps.pot.AdhocSinkProtos;
import alsario.odps.pot.DataSinkProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.LimitProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SchemaProtos;
import alsario.odps.pot.SelectProtos;
import alsario.odps.pot.Tablescan;
import alsario.odps.pot.Tablesink;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.ProfileDirManager;
import com.aliyun.odps.compiler.DataTaskDetail;
import com.aliyun.odps.compiler.FunctionInfo;
import com.aliyun.odps.compiler.OdpsDataTask;
import com.aliyun.odps.compiler.PotExecutionPlan;
import com.aliyun.odps.compiler.TableInfo;
import com.aliyun.odps.compiler.ViewInfo;
import com.aliyun.odps.compiler.VolumeInfo;
import com.aliyun.odps.compiler.explain.StringUtil;
import com.aliyun.odps.compiler.lot.ProtoHelper;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.util.PotTypesToHiveTypesConvertor;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.OdpsCapabilityHelper;
import com.aliyun.odps.sqltask.OdpsCompilerHelper;
import com.aliyun.odps.sqltask.OdpsCompilerWrapper;
import com.aliyun.odps.sqltask.OdpsSecurityHelper;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.PotProtoHelper;
import com.aliyun.odps.sqltask.SettingsManager;
import com.aliyun.odps.sqltask.ThreadLocalStopWatch;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.FlightingUtils;
import com.aliyun.odps.sqltask.dependency.GlobalDependencyFactory;
import com.aliyun.odps.sqltask.dependency.GlobalFlag;
import com.aliyun.odps.sqltask.dependency.ScratchDirManager;
import com.aliyun.odps.sqltask.dependency.ShenshuClient;
import com.aliyun.odps.sqltask.dependency.SqlTaskUtil;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.operation.JobPlanOperation;
import com.aliyun.odps.sqltask.operation.SqlActionExecutor;
import com.aliyun.odps.sqltask.operation.action.FuxiAction;
import com.aliyun.odps.sqltask.project.ProjectExtendedMeta;
import com.aliyun.odps.sqltask.project.ProjectMetaUtil;
import com.aliyun.odps.sqltask.project.SandboxConfig;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Every step reads the task context and logger held here, so one instance serves one task context.
 * The only mutable field is the directory counter.
 */
public class TaskEnvironmentHelper {
  private final Context context;
  private final Logger logger;
  /**
   * getSelectDesc adds one to this counter on every call for the shared result directory, and one
   * more for each stats-collecting sink. Paths built by one helper therefore do not repeat.
   */
  private int tempDirIndex = 0;

  public TaskEnvironmentHelper(Context context, Logger logger) {
    this.context = context;
    this.logger = logger;
  }

  /**
   * Clears whatever an earlier run left in the scratch directory, then recreates it with a
   * RESOURCES subfolder. A failed delete is only logged, and the folders are then created over
   * whatever is left.
   */
  public void createScratchDir() {
    String path = context.getScratchDir();
    try {
      // commons-io returns quietly when the directory does not exist, so a first run goes through
      // without a warning.
      FileUtils.deleteDirectory(new File(path));
    } catch (IOException e) {
      logger.logWarning("Filed to delete " + path);
    }
    createFolderIfNotExists(path);
    createFolderIfNotExists(path + "/" + "RESOURCES");
  }

  private void createFolderIfNotExists(String path) {
    File file = new File(path);
    // mkdirs is only tried when the path is missing. A failure is logged at info level and not
    // thrown, so it only shows up later, when a file write into the folder fails.
    if (!file.exists() && !file.mkdirs()) {
      logger.logInfo(" created folder %s failed", path);
    }
  }

  /**
   * Builds one JSON object for each user function, holding its alias, class path and the names of
   * the resources it depends on. The array is saved under the task id. With no functions, nothing
   * is written.
   */
  private void dumpResourceDesc(DataTaskDetail detail) {
    JsonArray ufMetaSkeletons = new JsonArray();
    for (FunctionInfo functionInfo : detail.getFunctions()) {
      JsonObject aUfMetaSkeleton = new JsonObject();
      aUfMetaSkeleton.addProperty("alias", functionInfo.getName());
      aUfMetaSkeleton.addProperty("clazz", functionInfo.getClassPath());
      JsonArray dependResources = new JsonArray();
      for (Resource resourceInfo : functionInfo.getResources()) {
        dependResources.add(new JsonPrimitive(resourceInfo.getName()));
      }
      aUfMetaSkeleton.add("dependResources", dependResources);
      ufMetaSkeletons.add(aUfMetaSkeleton);
    }
    if (ufMetaSkeletons.size() > 0) {
      // Here the task id comes from the singleton context, not from the helper's own context
      // field.
      Context context = Context.getInstance();
      ProfileDirManager profileDirManager = new ProfileDirManager();
      profileDirManager.saveResourceInfo(context.getTaskId(), JsonHelper.create().toJson(ufMetaSkeletons));
    }
  }

  private void mergeSandboxSetting(DataTaskDetail detail, boolean sqlHasResource) {
    SettingsManager settingsManager = context.getSettingsManager();
    // Since && binds tighter than ||, the merge runs if the SQL has user code, or if at least one
    // function is declared, or if odps.isolation.session.enable is "all" in any letter case. For
    // example, no user code, a null function array and the value "ALL" still merge. The null test
    // comes before .length so that a null array does not throw.
    if (sqlHasResource
            || detail.getFunctions() != null
            && detail.getFunctions().length > 0
            || "all".equalsIgnoreCase(settingsManager.get("odps.isolation.session.enable"))) {
      logger.logInfo("Merging sandbox settings");
      settingsManager.mergeSandboxSettings();
    }
  }

  /**
   * Holds the result of plan generation and is filled field by field by genFuxiPlan and
   * processVolumes. The private constructor limits creation to this helper. The two volume arrays
   * stay null when no volumes are configured.
   */
  public static class FuxiPlanInfo {
    public String fuxiJobName;
    public JsonObject planConf;
    public String nuwaAddr;
    /**
     * This map is handed to ProfileDirManager when the plan config and plan bytes are saved to the
     * profile directory.
     */
    public Map<String, String> pathRecorder;
    public VolumeInfo.VolumeInputInfo inVolumeInfo[];
    public VolumeInfo.VolumeOutputInfo outVolumeInfo[];

    /**
     * Both fields are copied from the job JSON response at the end of plan generation.
     */
    public SqlTaskUtil.JobIO jobIO;
    public String jobConf;

    private FuxiPlanInfo() {}
  }

  /**
   * With a null detail, hasUserCode stays false and no sandbox merge or resource dump happens. The
   * later steps still run on the plan alone.
   */
  public FuxiPlanInfo genFuxiPlan(OdpsDataTask dataTask, DataTaskDetail detail) {
    boolean hasUserCode = false;
    if (detail != null) {
      hasUserCode = OdpsCompilerWrapper.getUserCodeSource(false, detail) != null;
      mergeSandboxSetting(detail, hasUserCode);
      dumpResourceDesc(detail);
    }
    processDataTaskDetail(detail, hasUserCode);
    // The physical plan must be a PotExecutionPlan. Any other type throws ClassCastException here.
    Pot.ExecutionPlan pot = ((PotExecutionPlan) dataTask.getPhysicalPlan()).getData();
    // The result-read descriptors are built from the sink layout of the plan as it came from the
    // compiler, before postProcessPot runs.
    JobPlanOperation.AdhocSinkResult selectDescList = genSelectInfo(pot, detail);
    postProcessPot(pot, detail);
    // Values taken from the plan's environment are written straight into the final settings map.
    // This can also add streaming sandbox flags, or throw when streaming has no isolation package.
    handleSettingsFromPot(pot, context.getSettingsManager().getFinalSettings());
    // The plan's sequence id becomes the plan id used in the job name and directory names. Java
    // resources are passed as null when there is no detail.
    return genFuxiPlan(pot, selectDescList, dataTask.getSeqId(), detail == null ? null : detail.resources);
  }

  void processDataTaskDetail(DataTaskDetail detail, boolean hasUserCode) {
    // Does nothing for a null detail. Otherwise it merges sandbox settings and saves the function
    // resource description.
    if (detail != null) {
      mergeSandboxSetting(detail, hasUserCode);
      dumpResourceDesc(detail);
    }
  }

  /**
   * Check permissions of reading table/volume for input dataTaskDetail
   */
  public void checkPermissions(DataTaskDetail detail) {
    // The permission helper is built with false as its last argument. checkVolumes builds it with
    // true.
    OdpsSecurityHelper securityHelper = new OdpsSecurityHelper(DependencyProvider.getDependencyFactory()
        .getSecurityChecker(), context.getOdps(), context.getUser(), false);
    securityHelper.checkPermissions(detail);
  }

  /**
   * Process isolation settings based on flag
   */
  public void processIsolationSettings(boolean hasUserCode) {
    // The isolation package is only looked at when isIsolationEnabled allows it. A null or empty
    // package setting is skipped as well.
    if (!isIsolationEnabled(hasUserCode)) {
      return;
    }
    String isolationPackageName = context.getSettingsManager().get("odps.sql.runtime.flag.odps_g_isolation_package");
    if (isolationPackageName != null && !isolationPackageName.isEmpty()) {
      context.getDependencyFactory().getProjectInfo().processIsolationPackage(isolationPackageName);
    }
  }

  /**
   * check whether subprocess is to be enabled
   * and is auto mode or on mode?
   *
   * @param hasUserCode whether sql contain user resource
   * @return enabled if yes
   */
  public boolean isIsolationEnabled(boolean hasUserCode) {
    // Returns true for mode "on" whatever the SQL holds, and for "auto" only when user code is
    // present. Any other value, or null, gives false. For example, "auto" with no user code gives
    // false. The comparison is case-sensitive.
    String subProcessMode = context.getSettingsManager().get("alsario.odps.sql.subprocess.mode");
    return "on".equals(subProcessMode) || hasUserCode && "auto".equals(subProcessMode);
  }

  public Pot.ExecutionPlan postProcessPot(Pot.ExecutionPlan pot, DataTaskDetail detail) {
    // Checks the data version of every sink target, swaps table sinks when the flighting switch is
    // on, and then runs the unstructured input/output processing. The plan returned by that last
    // call is the result.
    checkVersionForDataSink(pot);

    FlightingUtils flightingUtils = context.getDependencyFactory().getFlightingUtils();
    if (flightingUtils.isSwitchOn()) {
      // refillTableSink returns a general message type, so the result is cast back to the
      // execution plan type.
      pot = (Pot.ExecutionPlan) FlightingUtils.refillTableSink(pot);
    }

    return OdpsCompilerHelper.processUnstruncturedInputOutput(pot, detail, context.getSettingsManager());
  }

  private void checkVersionForDataSink(Pot.ExecutionPlan pot) {
    // Looks at every operator of every task and acts only on operators whose data sink writes to a
    // table.
    for (Pot.Task task : pot.getPot().getTasksList()) {
      for (Pot.PhysicalOperator operator : task.getOperatorTreeList()) {
        if (!operator.hasDataSink() || !operator.getDataSink().hasTableSink()) {
          continue;
        }
        Tablesink.TableSink tableSink = operator.getDataSink().getTableSink();
        // create table as
        if (PotProtoHelper.isCreateTableAs(pot, tableSink)
            || Objects.equals(PotProtoHelper.getValueByKey(tableSink.getParametersList(), "in_memory"), "true")) {
          continue;
        }
        // dynamic partition insert
        if (tableSink.hasDynamicPartition()) {
          continue;
        }

        Table table =
            context.getOdps().getProjects().get(tableSink.getProject())
                .getTables().get(tableSink.getTable());
        // A target table that cannot be found is skipped, not reported.
        if (table == null) {
          continue;
        }
        if (tableSink.hasPartition()) {
          // Rebuilds the static partition spec from the sink's key/value items, turning each
          // constant into its string form. A partition that does not exist yet comes back null and
          // is skipped.
          PartitionSpec part = new PartitionSpec();
          for (PartitionSpecProtos.PartitionSpec.Items items : tableSink.getPartition().getItemsList()) {
            part.set(items.getKey(), ProtoHelper.partitionConstantToString(items.getValue()));
          }
          Partition partition = table.getPartition(part);
          if (partition != null) {
            partition.checkDataVersion();
          }
        } else {
          // For an unpartitioned target, the check runs on the table itself.
          table.checkDataVersion();
        }
      }
    }
  }

  public JobPlanOperation.AdhocSinkResult genSelectInfo(Pot.ExecutionPlan pot, DataTaskDetail detail) {
    JobPlanOperation.AdhocSinkResult selectDescs = new JobPlanOperation.AdhocSinkResult();
    SettingsManager settingsManager = Context.getInstance().getSettingsManager();
    // Local mode is used only when all of these hold: not script mode, the plan carries a
    // local-mode flag set to true, and this is not a local run. In every other case the adhoc
    // sinks are scanned in online mode.
    if (!settingsManager.isScriptMode() && pot.hasLocalMode() && pot.getLocalMode() && !context.isLocalRun()) {
      selectDescs.selectDesc = genLocalModeSelectInfo(pot);
    } else {
      // The whole online result replaces the empty one, including the temp-path map and the stats
      // descriptors.
      selectDescs = getSelectDesc(pot, Context.getInstance());
    }
    if (selectDescs.selectDesc != null) {
      JobPlanOperation.SelectDesc selectDesc = selectDescs.selectDesc;
      if (!context.isLocalRun()) {
        // The local-mode branch is only taken when this is not a local run, so a local-mode
        // descriptor always gets its row and size limits here. For local runs, the limit taken
        // from the plan stays as it is.
        checkSystemLimit(selectDesc);
      }
      selectDesc.formatAs = settingsManager.getResultFormatAs();
      String timeZone = settingsManager.get("odps.sql.timezone");
      // The timezone is only overridden when the setting exists. The column-type flag becomes true
      // only for exactly "true", and is left alone when the setting is absent.
      if (timeZone != null) {
        selectDesc.timeZone = timeZone;
      }
      String showColType = settingsManager.get("odps.sql.select.output.showcolumntype");
      if (showColType != null) {
        selectDesc.showColType = Objects.equals("true", showColType);
      }
    }
    if (selectDescs.selectDesc != null) {
      // Input tables and views are recorded only on the main descriptor. Stats descriptors get
      // none.
      writeInputTablesInfo(detail, selectDescs.selectDesc);
    }
    // The whole result is logged: the main descriptor, the temp paths and the stats descriptors.
    logger.info("SelectDesc", JsonHelper.create().toJson(selectDescs));
    return selectDescs;
  }

  private static void writeInputTablesInfo(DataTaskDetail detail, JobPlanOperation.SelectDesc selectDesc) {
    if (selectDesc == null || detail == null) {
      return;
    }
    List<JobPlanOperation.Table> tables = new ArrayList<>();
    for (TableInfo t : detail.getInputTables()) {
      tables.add(new JobPlanOperation.Table(t.getProject(), t.getName()));
    }
    // An empty list is stored as null, so a SELECT with no input tables or views carries no such
    // field.
    selectDesc.input_tables = tables.isEmpty() ? null : tables;
    List<JobPlanOperation.View> views = new ArrayList<>();
    for (ViewInfo v : detail.getViews()) {
      views.add(new JobPlanOperation.View(v.getProject(), v.getName()));
    }
    selectDesc.input_views = views.isEmpty() ? null : views;
  }

  private String getArchiveLocation(){
    // The date part uses the JVM's default timezone at the moment of the call.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    String root = DependencyProvider.getDependencyFactory().getGlobalFlag().getStringValue("odps_executer_fuxiJob_tempRoot");
    // Builds a path relative to the global temp root: root, date, AdhocSink, instance id, then
    // task name, task index, "_" and history count. For example, task name "T", index 2 and
    // history 0 end with "T2_0/". Callers put the project directory in front and the shared suffix
    // after it.
    return root + "/"
            + dateFormat.format(new Date()) + "/"
            + "AdhocSink/"
            + context.getInstanceId() + "/"
            + context.getTaskName()
            + context.getTaskInfo().getTaskIndexNumber()
            + "_" + context.getHistoryCount() + "/";
  }

  private JobPlanOperation.AdhocSinkResult getSelectDesc(Pot.ExecutionPlan pot, Context context) {
    logger.logInfo("Pot is online mode");
    JobPlanOperation.AdhocSinkResult selectDescList = new JobPlanOperation.AdhocSinkResult();
    // The LIMIT found in the plan is used as both query_limit and limit. checkSystemLimit may cap
    // it later.
    long limit = PotProtoHelper.getLimitNumber(pot);

    String projectDir = context.getDependencyFactory().getProjectInfo().getPanguUri(context.getProjectName(), context.getClusterName());
    String tmpDirPrefix = projectDir + context.getTmpDirPrefix();
    // The suffix is taken once per call. For example, counter 3 gives "3/-ext-/" and leaves the
    // counter at 4. Every sink that does not collect stats writes to this same directory.
    String suffix = String.valueOf(tempDirIndex++) + "/-ext-/";
    String adhocSinkDefaultLocation = tmpDirPrefix + suffix;
    Pot.TaskTree taskTree = pot.getPot();
    for (Pot.Task task : taskTree.getTasksList()) {
      for (Pot.PhysicalOperator op : task.getOperatorTreeList()) {
        if (!op.hasDataSink()) {
          continue;
        }
        DataSinkProtos.DataSink dataSink = op.getDataSink();
        if ((dataSink.hasAdhocSink())) {
          boolean collectStats = dataSink.getAdhocSink().hasCollectStats() && dataSink.getAdhocSink().getCollectStats();
          String tmpDir;
          if(collectStats){
            // Each stats-collecting sink gets its own directory, made distinct by the next counter
            // value, the current milliseconds and a random UUID.
            tmpDir = tmpDirPrefix + "freeride_" + String.valueOf(tempDirIndex++) + "/-ext-/.freeride_"
                + System.currentTimeMillis() + "_" + UUID.randomUUID().toString() + "/";
          }else{
            tmpDir = adhocSinkDefaultLocation;
          }
          // The temp path of every adhoc sink is recorded under its key, including sinks that get
          // no descriptor of their own.
          selectDescList.adHocSinkTmpPath.put(PotProtoHelper.getTmpDirsKey(op), tmpDir);
          // The first sink without stats becomes the main descriptor. Later sinks without stats
          // only get a temp path. Every stats sink gets a descriptor of its own.
          if (collectStats || selectDescList.selectDesc == null) {
            JobPlanOperation.SelectDesc selectDesc = new JobPlanOperation.SelectDesc();
            selectDesc.isJob = true;
            SchemaProtos.Schema schema = dataSink.getSchema();

            selectDesc.key = PotProtoHelper.getTmpDirsKey(op);
            selectDesc.location = tmpDir;
            // The archive path reuses the shared suffix, even for stats sinks whose location is
            // different.
            selectDesc.archiveLocation = projectDir + getArchiveLocation() + suffix;

            selectDesc.schema = formatSchema(schema);
            selectDesc.query_limit = limit;
            selectDesc.limit = limit;

            Map<String, Integer> pl = new LinkedHashMap<>();
            // The capability is requested for the parent directories of both the result and the
            // archive location. When both parents are the same, the map keeps one entry.
            pl.put(ShenshuClient.getParentDir(selectDesc.location), 0x3);
            pl.put(ShenshuClient.getParentDir(selectDesc.archiveLocation), 0x3);

            GlobalDependencyFactory dependency = DependencyProvider.getDependencyFactory();
            int expireHours = OdpsCapabilityHelper.getExpreHours();
            selectDesc.capability = dependency.getShenshuClient()
                .getPanguPathsCapability(pl, expireHours,
                    OdpsCapabilityHelper.generateSqlTaskReletiveId());

            String enableCacheStr = context.getSettingsManager().getValueByKey("odps.sql.enable.cache");
            // Caching is enabled only when odps.sql.enable.cache is "true", in any letter case. A
            // missing key leaves it off.
            selectDesc.inMemory = enableCacheStr != null && "true".equals(enableCacheStr.toLowerCase());

            if (collectStats){
              // Stats descriptors have no row or size limit (-1). checkSystemLimit is only applied
              // to the main descriptor, so these values stay as set here.
              selectDesc.limit = -1L;
              selectDesc.max_read_size = -1;
              selectDesc.formatAs = Context.getInstance().getSettingsManager().getResultFormatAs();
              // Stats descriptors are keyed by the table-sink name from the sink's parameters. If
              // that parameter is missing, an exception is thrown.
              selectDescList.freerideStatsDescs.put(getTableSinkOfFreerideAdhocSink(dataSink.getAdhocSink()), selectDesc);
            }else{
              selectDescList.selectDesc = selectDesc;
            }
          }
        }
      }
    }
    return selectDescList;
  }

  private void checkSystemLimit(JobPlanOperation.SelectDesc selectDesc) {
    GlobalFlag globalFlag = DependencyProvider.getDependencyFactory().getGlobalFlag();
    // The project's COMMON settings can override the global row and size limits.
    ProjectExtendedMeta projectExtendedMeta = ProjectMetaUtil.getProjectExtendedMeta(context.getProjectName());
    Map<String, String> commonSettings = projectExtendedMeta.getSetting("COMMON");
    String projectReadMaxStr = commonSettings.get("READ_TABLE_MAX_ROW");
    int projectLimit;
    if (projectReadMaxStr == null) {
      projectLimit = globalFlag.getIntValue("odps_worker_readtable_max_line_count");
    } else {
      projectLimit = Integer.parseInt(projectReadMaxStr);
    }
    int defaultLimit = globalFlag.getIntValue("odps_worker_readtable_max_line_count");
    // projectLimit < system
    int systemLimit;
    // A project row limit can only lower the global one. A value that is zero, negative or not
    // smaller falls back to the global limit. With a global limit of 10000, a project value of 500
    // gives 500, and 20000 gives 10000.
    if (projectLimit < defaultLimit && projectLimit > 0) {
      systemLimit = projectLimit;
    } else {
      systemLimit = defaultLimit;
    }
    // A query limit from 0 up to the system limit is kept. A negative one (no LIMIT) or a larger
    // one is replaced. With a system limit of 500: -1 gives 500, 200 stays 200, 900 gives 500.
    if (selectDesc.query_limit >= 0 && selectDesc.query_limit <= systemLimit) {
      selectDesc.limit = selectDesc.query_limit;
    } else {
      selectDesc.limit = systemLimit;
    }
    int maxReadSize = globalFlag.getIntValue("odps_worker_readtable_max_size_KB");
    // The project size setting replaces the global value with no comparison, so unlike the row
    // limit it can raise the cap. Both project values go through Integer.parseInt, which throws on
    // text that is not a number.
    if (commonSettings.containsKey("READ_TABLE_MAX_SIZE")) {
      maxReadSize = Integer.parseInt(commonSettings.get("READ_TABLE_MAX_SIZE"));
    }
    selectDesc.max_read_size = maxReadSize;
  }

  private String getTableSinkOfFreerideAdhocSink(AdhocSinkProtos.AdhocSink adhocSink){
    // Returns the value of the first freeride_tablesink parameter and throws when the sink has
    // none.
    for(KeyValuePropertyProtos.KeyValueProperty p : adhocSink.getParametersList()){
      if("freeride_tablesink".equals(p.getKey())){
        return p.getValue();
      }
    }
    throw new OdpsSqlTaskException("The freeride adhocSink is supposed with the 'freeride_tablesink' attribute.");
  }

  private JobPlanOperation.SelectDesc genLocalModeSelectInfo(Pot.ExecutionPlan pot) {
    logger.logInfo("Pot is local mode");
    Pot.TaskTree taskTree = pot.getPot();
    // Local mode reads the source table directly, so the plan may have at most one task.
    if (taskTree.getTasksCount() > 1) {
      throw new OdpsSqlTaskException("More than one task met in local mode pot");
    }

    DataSourceProtos.DataSource dataSource = null;
    SelectProtos.Select select = null;
    LimitProtos.Limit limit = null;
    DataSinkProtos.DataSink dataSink = null;

    for (Pot.Task task : taskTree.getTasksList()) {
      for (Pot.PhysicalOperator op : task.getOperatorTreeList()) {
        // Only source, limit, sink and select operators are accepted. A later operator of the same
        // kind replaces an earlier one, and any other kind throws.
        if (op.hasDataSource()) {
          dataSource = op.getDataSource();
        } else if (op.hasLimit()) {
          limit = op.getLimit();
        } else if (op.hasDataSink()) {
          dataSink = op.getDataSink();
        } else if (op.hasSelect()) {
          select = op.getSelect();
        } else {
          throw new OdpsSqlTaskException("Local Mode don't allow this operator " + op.getClass().getName());
        }
      }
    }
    // Local mode needs both an adhoc sink to return rows through and a table-scan source to read
    // from.
    if (dataSink == null || !dataSink.hasAdhocSink()
        || dataSource == null || !dataSource.hasTableScan()) {
      throw new OdpsSqlTaskException("");
    }
    JobPlanOperation.SelectDesc selectDesc = new JobPlanOperation.SelectDesc();
    selectDesc.isJob = false;
    selectDesc.collectStats = false;

    // Without a LIMIT operator the query limit is -1, which checkSystemLimit later turns into the
    // system limit.
    selectDesc.query_limit = limit == null ? -1 : limit.getCount();

    // The schema lists the data columns first and then the partition keys. neededColumns refers to
    // positions in this list.
    selectDesc.schema = formatSchema(dataSource.getTableScan().getSd().getColsList(),
        dataSource.getTableScan().getPartitionKeysList());

    // A projection is built when there is a SELECT, or when the sink has fewer columns than the
    // full table schema. For each sink column i, the name looked up is that column's reference, or
    // with a SELECT the name referenced by the i-th SELECT expression. The alias stays the sink
    // name. For example, table (a, b) with partition p and SELECT b AS x gives ColumnRef(1, "x").
    // A name with no match adds no entry.
    if (select != null || selectDesc.schema.size() > dataSink.getSchema().getColumnsCount()) {
      selectDesc.neededColumns = new ArrayList<JobPlanOperation.ColumnRef>();
      for (int i = 0; i < dataSink.getSchema().getColumnsCount(); i++) {
        String alias = dataSink.getSchema().getColumns(i).getReference().getName();
        String name = alias;
        if (select != null) {
          name = select.getExpressions(i).getExpression().getReference().getName();
        }
        for (int j = 0; j < selectDesc.schema.size(); j++) {
          if (selectDesc.schema.get(j).get(0).equals(name)) {
            selectDesc.neededColumns.add(new JobPlanOperation.ColumnRef(j, alias));
            break;
          }
        }
      }
    }
    // Records the declared length of each CHAR sink column by name, so that partition values of
    // the same name can be padded with blanks below.
    Map<String, Integer> charCols = new LinkedHashMap<>();
    for(SchemaProtos.Schema.Columns columns : dataSink.getSchema().getColumnsList()){
      if(columns.getTypeInfo().hasCharTypeInfo()){
        charCols.put(columns.getReference().getName(), (int)columns.getTypeInfo().getCharTypeInfo().getLength());
      }
    }

    Tablescan.TableScan tableScan = dataSource.getTableScan();
    List<ColumnDescriptionProtos.ColumnDescription> partitionKeys = tableScan.getPartitionKeysList();

    GlobalDependencyFactory dependency = DependencyProvider.getDependencyFactory();
    int expireHours = OdpsCapabilityHelper.getExpreHours();
    // For an unpartitioned table, the result is read from the table location, and the capability
    // covers only its parent directory.
    if (partitionKeys.isEmpty()) {
      selectDesc.location = tableScan.getSd().getLocation();

      Map<String, Integer> pl = new LinkedHashMap<>();
      pl.put(ShenshuClient.getParentDir(selectDesc.location), 0x3);
      selectDesc.capability = dependency.getShenshuClient().getPanguPathsCapability(pl, expireHours,
          OdpsCapabilityHelper.generateSqlTaskReletiveId());
    } else {
      logger.logInfo("Partitoin table");

      List<PartitionSpecProtos.PartitionSpec> partitions = tableScan.getPartitionsList();
      Set<String> clusters = new HashSet<>();
      selectDesc.partitions = new ArrayList<>();
      selectDesc.partitionDirs = new ArrayList<>();
      // Each partition adds a key/value list and a directory at the same index. For example, a
      // CHAR(5) key holding "ab" is stored as "ab" followed by three blanks.
      for (PartitionSpecProtos.PartitionSpec it : partitions) {
        Map<String, String> partVals = PotProtoHelper.getPartitonSpec(it);
        List<JobPlanOperation.Pair<String>> partition = new ArrayList<>();
        for (Map.Entry<String, String> itt : partVals.entrySet()) {
          String value = itt.getValue();
          if(charCols.containsKey(itt.getKey())){
            int length = charCols.get(itt.getKey());
            value += StringUtil.makeBlank(length - value.length());
          }
          partition.add(JobPlanOperation.Pair.makePair(itt.getKey(), value));
        }
        selectDesc.partitions.add(partition);

        String location;
        // An external-store partition may have several locations. They are joined with ";" and the
        // cluster of each one is collected. Otherwise the single partition location gives one
        // cluster.
        if (PotProtoHelper.isExstore(it)) {
          List<String> exstorePartitionLocations = PotProtoHelper.getExstorePartitionLocation(tableScan.getProject(), tableScan.getTable(), it, false);
          for (String exstorePartitionLocation : exstorePartitionLocations) {
            clusters.add(context.getDependencyFactory().getProjectInfo().getClusterNameByPath(exstorePartitionLocation));
          }
          location = String.join(";", exstorePartitionLocations);
        } else {
          location = PotProtoHelper.getPartitionLocation(it);
          clusters.add(context.getDependencyFactory().getProjectInfo().getClusterNameByPath(location));
        }
        selectDesc.partitionDirs.add(location);
      }
      // The set merges repeated clusters, so one capability covers the home of every cluster
      // involved, and the set is empty when the scan lists no partitions.
      selectDesc.capability = dependency.getShenshuClient()
          .getClusterHomeCapability(clusters, expireHours, OdpsCapabilityHelper.generateSqlTaskReletiveId());
    }
    return selectDesc;
  }

  private List<JobPlanOperation.Pair<String>> formatSchema(List<ColumnDescriptionProtos.ColumnDescription> cols,
                                          List<ColumnDescriptionProtos.ColumnDescription> partitionCols) {
    // Turns plan column types into Hive type names as name/type pairs, data columns first and then
    // any partition columns. Null or empty partition columns add nothing.
    List<JobPlanOperation.Pair<String>> result = new ArrayList<>();
    for (ColumnDescriptionProtos.ColumnDescription columnDescription : cols) {
      String type = PotTypesToHiveTypesConvertor.convert(columnDescription.getTypeInfo());
      result.add(JobPlanOperation.Pair.makePair(columnDescription.getName(), type));
    }
    if (partitionCols != null && !partitionCols.isEmpty()) {
      for (ColumnDescriptionProtos.ColumnDescription columnDescription : partitionCols) {
        String type = PotTypesToHiveTypesConvertor.convert(columnDescription.getTypeInfo());
        result.add(JobPlanOperation.Pair.makePair(columnDescription.getName(), type));
      }
    }
    return result;
  }

  private List<JobPlanOperation.Pair<String>> formatSchema(SchemaProtos.Schema schema) {
    // Column names come from each sink column's reference, and the order follows the sink schema.
    List<JobPlanOperation.Pair<String>> result = new ArrayList<>();
    for (SchemaProtos.Schema.Columns col : schema.getColumnsList()) {
      String name = col.getReference().getName();
      String type = PotTypesToHiveTypesConvertor.convert(col.getTypeInfo());
      result.add(JobPlanOperation.Pair.makePair(name, type));
    }
    return result;
  }

  public void handleSettingsFromPot(Pot.ExecutionPlan pot, Map<String, String> runtimeSettings) {
    // Copies two known environment entries from the plan into the runtime settings. A later entry
    // with the same key overwrites an earlier one. The select-transform entry also sets up the
    // streaming sandbox.
    for (Pot.ExecutionPlan.Environment env : pot.getEnvironmentList()) {
      if (env.getKey().equals("odps.compiler.query.select.transform")) {
        runtimeSettings.put("odps.compiler.query.select.transform", env.getValue());
        setStreamingEnv(runtimeSettings);
      } else if (env.getKey().equals("odps.sql.session.resources")) {
        runtimeSettings.put("odps.sql.session.resources", env.getValue());
      }
    }
  }

  private void setStreamingEnv(Map<String, String> runtimeSettings) {

    ProjectExtendedMeta meta = ProjectMetaUtil.getProjectExtendedMeta(context.getProjectName());
    // The project's SANDBOX_SETTING entry is cast unchecked to a string map, and a missing entry
    // counts as having no project value.
    Map<String, String> settings = (Map) meta.get("SANDBOX_SETTING");
    String flag_value = settings == null ? null : settings.get("odps.sandbox.streaming.readonly.mounts");

    if (flag_value == null) {
      flag_value = DependencyProvider.getDependencyFactory().getGlobalFlag().getStringValue("odps_sandbox_default_readonly_mounts");
    }

    if (null != flag_value) {
      // A project value takes precedence over the global default. /bin/ and /usr/bin/ are always
      // appended, so "/opt/x" becomes "/opt/x:/bin/:/usr/bin/".
      flag_value += ":/bin/:/usr/bin/";
      runtimeSettings.put("odps.sandbox.streaming.readonly.mounts", flag_value);
      logger.logInfo("odps.sandbox.streaming.readonly.mounts=" + flag_value);
    }

    String flag_value2 = null;
    try {
      flag_value2 = SandboxConfig.getIsolationPackageName(
          context.getClusterName(), "STREAMING",
          context.getProjectName(), "true");
      logger.logInfo("odps_streaming_isolation_package=" + flag_value2);
    } catch (Exception ex) {
      // A failed package lookup is only printed and is then handled like a missing package, which
      // throws below.
      ex.printStackTrace();
    }

    if (flag_value2 != null && !flag_value2.isEmpty()) {
      String processed = context.getSettingsManager().get("odps.sql.runtime.flag.odps_g_isolation_package");
      // The package is processed only when it differs from the isolation package already set in
      // the settings.
      if (processed == null || !processed.equals(flag_value2)) {
        context.getDependencyFactory().getProjectInfo().processIsolationPackage(flag_value2);
      }

      runtimeSettings.put("odps.sql.runtime.flag.odps_streaming_use_hyperbox", "true");
      runtimeSettings.put("odps.sql.runtime.flag.odps_streaming_isolation_package", flag_value2);
      if (flag_value != null) {
        runtimeSettings.put("odps.sql.runtime.flag.odps_streaming_hyperbox_readonly_mounts", flag_value);
      }
    } else {
      // Streaming is refused when no STREAMING isolation package is found for this cluster and
      // project.
      throw new OdpsSqlTaskException("streaming operator requires isolation");
    }
  }

  public FuxiPlanInfo genFuxiPlan(Pot.ExecutionPlan pot,
                                  JobPlanOperation.AdhocSinkResult selectDescList,
                                  int planId, Resource[] javaResources) {
    FuxiPlanInfo action = new FuxiPlanInfo();
    // Builds the job name, plan configuration and address first, because the job config requested
    // at the end needs all three.
    action.fuxiJobName = FuxiAction.getJobName(planId);
    action.planConf = genPlanConfig(pot, selectDescList, planId);
    action.nuwaAddr = context.getDependencyFactory().getProjectInfo()
        .getNuwaAddress(context.getProjectName(), context.getClusterName());
    action.pathRecorder = new HashMap<String, String>();

    // The plan is serialized once, and the same bytes go to both directories and to the job config
    // request.
    byte[] potByteArray = pot.toByteArray();
    try {
      ProfileDirManager profileDirManager = new ProfileDirManager(action.pathRecorder);
      ScratchDirManager scratchDirManager = new ScratchDirManager(context.getScratchDir(), String.valueOf(planId));

      String path = scratchDirManager.getPlanScratchDir() + "/";
      File base = new File(path);
      // The per-plan scratch directory must exist before anything is saved into it. Failing to
      // create it ends plan generation.
      if (!base.exists() && !base.mkdirs()) {
        throw new OdpsSqlTaskException("Fail to create base dir for task " + planId);
      }

      String test3confStr = JsonHelper.create().toJson(action.planConf);
      scratchDirManager.savePlanConfig(test3confStr);
      scratchDirManager.savePot(potByteArray);

      // The profile directory gets the same config and plan bytes. Its plan path is registered for
      // recycling as a temporary directory.
      profileDirManager.savePlanConfig(planId, test3confStr);
      String potPath = profileDirManager.savePot(planId, potByteArray);

      scratchDirManager.saveFile("SelectDesc", JsonHelper.create().toJson(selectDescList.selectDesc));
      context.getSqlTaskContext().addTempDirectoryForRecycle(potPath);
    } catch (IOException e) {
      logger.error("Failed to dump", OdpsSqlTaskException.debugString(e));
      throw new OdpsSqlTaskException(e);
    }

    ThreadLocalStopWatch.start("GenFuxiPlan" + planId, context);
    try (SqlTaskUtil stu = context.getDependencyFactory().getSqlTaskUtil(
        context.getScratchDir(), context.getTaskId(), String.valueOf(planId))) {
      stu.constructEnvironment();
      // Volumes must be resolved before the policy is written, because generateJavaPolicy reads
      // the volume arrays that processVolumes stores on the result.
      processVolumes(context, stu, planId, action);
      generateJavaPolicy(context, stu, action, javaResources);
      SqlTaskUtil.JobJsonResponse resp = SqlActionExecutor.genJobConfBySqltask2(
          pot, potByteArray, planId, action.fuxiJobName,
          action.nuwaAddr, logger);
      // When the first job-config request returns null, the config is produced by genJobMasterJson
      // instead.
      if (resp == null) {
        resp = stu.genJobMasterJson(action.fuxiJobName, action.nuwaAddr, true);
      }
      action.jobIO = resp.jobIO;
      action.jobConf = resp.jobConf;
    }
    return action;
  }

  private JsonObject genPlanConfig(Pot.ExecutionPlan pot,
                                   JobPlanOperation.AdhocSinkResult selectDescList,
                                   int planId) {
    // The plan config gets the sink temp paths and stats descriptors. The runtime settings are
    // added under hive_conf as a JSON string, not as a nested object.
    JsonObject planConf = PotProtoHelper.genPlanConfig(pot, selectDescList.adHocSinkTmpPath,
        selectDescList.freerideStatsDescs, planId);
    planConf.addProperty("hive_conf",
        JsonHelper.create().toJson(context.getSettingsManager().getRuntimeSettings()));
    return planConf;
  }

  private void generateJavaPolicy(Context context, SqlTaskUtil stu, FuxiPlanInfo volumns, Resource[] javaResources) {
    String project;
    // With the flighting switch on, the policy project comes from the setting read here, and
    // otherwise from the current project. processVolumes picks its project the same way.
    if (context.getDependencyFactory().getFlightingUtils().isSwitchOn(context.getSettingsManager().getFinalSettings())) {
      project = context.getSettingsManager().get("e4b889e593a5e8afb7e59083e9a5ad21");
    } else {
      project = context.getProjectName();
    }
    stu.generateJavaPolicy(project, javaResources, volumns.inVolumeInfo, volumns.outVolumeInfo);
  }

  private void processVolumes(Context context, SqlTaskUtil stu, int planId, FuxiPlanInfo action) {
    SettingsManager settingsManager = context.getSettingsManager();
    // Explicit JSON volume descriptions in these two settings take precedence. Only when one is
    // absent or empty is the SQL-style list for that direction parsed.
    String input = settingsManager.get("odps.mapred.volume.input.desc");
    String output = settingsManager.get("odps.mapred.volume.output.desc");
    VolumeInfo.VolumeInputInfo inVolumeInfo[] = null;
    VolumeInfo.VolumeOutputInfo outVolumeInfo[] = null;
    String project;
    if (context.getDependencyFactory().getFlightingUtils().isSwitchOn(context.getSettingsManager().getFinalSettings())) {
      project = context.getSettingsManager().get("e4b889e593a5e8afb7e59083e9a5ad21");
    } else {
      project = context.getProjectName();
    }

    if (input == null || input.isEmpty()) {
      inVolumeInfo = (VolumeInfo.VolumeInputInfo[]) processVolumesForSql(settingsManager, project, false);
    }
    if (output == null || output.isEmpty()) {
      outVolumeInfo = (VolumeInfo.VolumeOutputInfo[]) processVolumesForSql(settingsManager, project, true);
    }
    // With neither form given for either direction, the method returns and both volume arrays on
    // the result stay null.
    if ((inVolumeInfo == null) && (outVolumeInfo == null)
        && (input == null || input.isEmpty())
        && (output == null || output.isEmpty())) {
      return;
    }

    String clusterName = context.getClusterName();
    if (input != null && !input.isEmpty()) {
      inVolumeInfo = JsonHelper.create().fromJson(input, VolumeInfo.VolumeInputInfo[].class);
    }
    ScratchDirManager scratchDirManager = new ScratchDirManager(context.getScratchDir(), String.valueOf(planId));
    // Volume metadata found while checking inputs is reused for outputs, so a volume used in both
    // directions is looked up once.
    Map<String, String> map = new ConcurrentHashMap<>();
    if (inVolumeInfo != null) {
      checkVolumes(inVolumeInfo, stu, clusterName, "input", map);
      // Each input partition must resolve to a location, or the task fails. The location is set on
      // the element itself, so both the result and the saved JSON carry it.
      Arrays.stream(inVolumeInfo).forEach(inputInfo -> {
        String partitionLocation = stu.getPartitionLocation(inputInfo.getmProjectName(),
            inputInfo.getmVolumeName(), inputInfo.getmPartitionSpec(), clusterName);
        if (partitionLocation == null || partitionLocation.isEmpty()) {
          throw new OdpsSqlTaskException(String
              .format("volume '%s.%s' partition '%s' does not exist",
                  inputInfo.getmProjectName(), inputInfo.getmVolumeName(),
                  inputInfo.getmPartitionSpec()));
        }
        inputInfo.setmLocation(partitionLocation);
      });
      action.inVolumeInfo = inVolumeInfo;
      try {
        scratchDirManager.saveVolumeInfo(JsonHelper.create().toJson(inVolumeInfo), "input");
      } catch (IOException e) {
        // A failed save of the volume description is only printed, and generation goes on.
        System.out.println("save file to scratchdir failed. " +
            OdpsSqlTaskException.getStackTraceString(e));
      }
    }
    if (output != null && !output.isEmpty()) {
      outVolumeInfo = JsonHelper.create().fromJson(output, VolumeInfo.VolumeOutputInfo[].class);
    }
    if (outVolumeInfo != null) {
      checkVolumes(outVolumeInfo, stu, clusterName, "output", map);
      Arrays.stream(outVolumeInfo).forEach(outputInfo -> {
        // Each output's temp location is replaced by the prepared partition location, resolved
        // against this cluster.
        String partitionLocation = stu.preparePartitionLocation("", outputInfo.getmTempLocation(),
            outputInfo.getmProjectName(),
            outputInfo.getmVolumeName(),
            outputInfo.getmPartitionSpec(),
            clusterName);
        outputInfo.setmTempLocation(partitionLocation);
      });
      action.outVolumeInfo = outVolumeInfo;
      try {
        scratchDirManager.saveVolumeInfo(JsonHelper.create().toJson(outVolumeInfo), "output");
      } catch (IOException e) {
        System.out.println("save file to scratchdir failed. " + OdpsSqlTaskException.getStackTraceString(e));
      }
    }
  }

  /*
  *
  * 也可以通过flag形式传递到后端
  *
  */
  private VolumeInfo[] processVolumesForSql(SettingsManager settingsManager, String project, boolean isOut) {
    // Parses comma-separated entries of the form [project.]volume.partition[:label]. The label is
    // "__default__" unless exactly one colon is present, and two dotted parts use the given
    // project. For example, "v1.pt1:lb,p2.v2.pt2" gives (project, v1, pt1, lb) and (p2, v2, pt2,
    // __default__). Any other number of dotted parts is logged and skipped.
    String flag = isOut ? "odps.sql.volume.output"
        : "odps.sql.volume.input";
    String volumes = settingsManager.get(flag);
    if (volumes == null || volumes.isEmpty()) {
      return null;
    }
    List<VolumeInfo> volumeList = Lists.newArrayList();
    for (String volume : volumes.split(",")) {
      String label;
      String p[] = volume.split(":");
      if (p.length == 2) {
        label = p[1];
      } else {
        label = "__default__";
      }
      String prj;
      String tbl;
      String pt;
      String t[] = p[0].split("\\.");
      if (t.length == 3) {
        prj = t[0];
        tbl = t[1];
        pt = t[2];
      } else if (t.length == 2) {
        prj = project;
        tbl = t[0];
        pt = t[1];
      } else {
        logger.logWarning("Style of Volume Desc is not right." +
            "Usage: session flag.\nSuch as: set odps.sql.volume.input[/output].desc = [<project>.]<table>.<partition>[:<label>]");
        continue;
      }
      // The inner classes need an outer VolumeInfo instance to be created.
      VolumeInfo o = !isOut ? new VolumeInfo().new VolumeInputInfo() : new VolumeInfo().new VolumeOutputInfo();
      o.setmLabel(label);
      o.setPartSpec(pt);
      o.setmVolumeName(tbl);
      o.setmProjectName(prj);
      volumeList.add(o);
    }
    // Returns null, not an empty array, when no entry was valid, so callers treat that direction
    // as having no volumes.
    if (volumeList.isEmpty()) {
      return null;
    }
    // The array's runtime type matches the cast in processVolumes for that direction.
    return !isOut ? volumeList.toArray(new VolumeInfo.VolumeInputInfo[0])
        : volumeList.toArray(new VolumeInfo.VolumeOutputInfo[0]);
  }

  private void checkVolumes(VolumeInfo[] volumes, SqlTaskUtil stu, String cluster, String type, Map<String, String> map) {
    int maxNum = type.equalsIgnoreCase("input") ? 1024 : 1024;
    int maxLabelLen = 256;
    Set<String> destinations = new HashSet<>();
    Set<String> labels = new HashSet<>();

    // At most 1024 volumes are allowed in either direction.
    if (volumes.length > maxNum) {
      throw new OdpsSqlTaskException(String.format("- too many %s", type));
    }

    Arrays.stream(volumes).forEach(volume -> {
      // Labels are compared in lower case, so "A" and "a" count as duplicates. An empty label
      // skips the pattern check, but two empty labels still collide.
      if (labels.contains(volume.getmLabel().toLowerCase())) {
        throw new OdpsSqlTaskException(String.format(" - duplicate label: %s.", volume.getmLabel()));
      }
      if (volume.getmLabel().length() > maxLabelLen) {
        throw new OdpsSqlTaskException(String
            .format(" - %s label %s" + " is too long", type, volume.getmLabel()));
      }
      if (!volume.getmLabel().isEmpty()) {
        // A non-empty label may contain only letters, digits, underscore, '#', '.' and '-'.
        if (!Pattern.compile("^([A-Za-z0-9_#.\\-]+)$").matcher(volume.getmLabel()).matches()) {
          throw new OdpsSqlTaskException(String
              .format(" - %s label %s is invalid", type, volume.getmLabel()));
        }
      }
      labels.add(volume.getmLabel().toLowerCase());
      // Moves partSpec into mPartitionSpec and clears partSpec. The partition-location lookups in
      // processVolumes read mPartitionSpec after this step.
      volume.setmPartitionSpec(volume.getPartSpec());
      volume.setPartSpec(null);
      String destination = volume.getmProjectName() + "."
          + volume.getmVolumeName() + "/" + volume.getmPartitionSpec();
      // A project, volume and partition may appear only once per direction, compared
      // case-insensitively.
      if (destinations.contains(destination.toLowerCase())) {
        throw new OdpsSqlTaskException(String
            .format("Same %s volume partitions.", type));
      }
      destinations.add(destination.toLowerCase());
    });

    Arrays.stream(volumes).forEach(volume -> {
      String volumeName = volume.getmProjectName() + "." + volume.getmVolumeName();
      // Metadata is fetched once for each project.volume, and a volume with no metadata fails the
      // task.
      if (!map.containsKey(volumeName)) {
        String volumeMeta = stu.getVolume(volume.getmProjectName(), volume.getmVolumeName(), cluster);
        if (volumeMeta == null || volumeMeta.isEmpty()) {
          throw new OdpsSqlTaskException(String
              .format("volume '%s' does not exist", volumeName));
        }
        map.put(volumeName, volumeMeta);
      }
    });
    OdpsSecurityHelper securityHelper = new OdpsSecurityHelper(DependencyProvider.getDependencyFactory()
        .getSecurityChecker(), context.getOdps(), context.getUser(), true);
    // Output volumes are checked with the second argument true, and input volumes with false.
    securityHelper.checkVolumePermission(volumes, !type.equalsIgnoreCase("input"));
  }
}
