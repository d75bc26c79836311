/*
 * Runs a compiled SQL job plan batch by batch and returns the query result. On each pass, execute
 * takes the ready leaf tasks from the task driver and turns each one into a tree of SqlActions. A
 * DDL task becomes a PureDdlAction; other tasks get a SelectAction, or a PlanAction wrapping a
 * FuxiAction, possibly under DDL, merge, select or analyze-persist actions. The whole batch runs
 * through ExecuteOperation, and any select results go back to the driver, until no tasks are
 * pending. For non-DDL tasks, the sqlActionExecutorContext field is recreated by generationAction
 * and then filled by generationPlanAction, getDdlPlans and execute, so these calls must keep that
 * order.
 */
package com.aliyun.odps.sqltask.operation;

import alsario.odps.PartitionSpecProtos;
import alsario.odps.ddltask.Ddltask;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.compiler.DataTask;
import com.aliyun.odps.compiler.DataTaskDetail;
import com.aliyun.odps.compiler.DdlExecutionPlan;
import com.aliyun.odps.compiler.ExecutionPlan;
import com.aliyun.odps.compiler.OdpsDataTask;
import com.aliyun.odps.compiler.OdpsTaskDriver;
import com.aliyun.odps.compiler.PotExecutionPlan;
import com.aliyun.odps.compiler.TaskDriver;
import com.aliyun.odps.compiler.VolumeInfo;
import com.aliyun.odps.compiler.explain.StringUtil;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.util.MetaUtil;
import com.aliyun.odps.sqltask.CostInfoDriver;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.OdpsCompilerHelper;
import com.aliyun.odps.sqltask.OdpsNeedRerunForServiceModeException;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.PotProtoHelper;
import com.aliyun.odps.sqltask.SettingsManager;
import com.aliyun.odps.sqltask.ThreadLocalStopWatch;
import com.aliyun.odps.sqltask.contract.CompileResult;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.ContextHelper;
import com.aliyun.odps.sqltask.contract.JobPlan;
import com.aliyun.odps.sqltask.contract.QueryResult;
import com.aliyun.odps.sqltask.contract.SqlTaskModules;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.SqlTaskNativeConnector;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunCFile;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.odps.sqltask.operation.action.DdlAction;
import com.aliyun.odps.sqltask.operation.action.FuxiAction;
import com.aliyun.odps.sqltask.operation.action.MergeAction;
import com.aliyun.odps.sqltask.operation.action.PlanAction;
import com.aliyun.odps.sqltask.operation.action.PureDdlAction;
import com.aliyun.odps.sqltask.operation.action.SelectAction;
import com.aliyun.odps.sqltask.operation.action.SqlAction;
import com.aliyun.odps.sqltask.project.ClusterInfo;
import com.aliyun.odps.sqltask.task.DDLTask;
import com.aliyun.odps.sqltask.task.SQLPlanRespsone;
import com.aliyun.odps.sqltask.task.TaskEnvironmentHelper;
import com.google.gson.JsonArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.hadoop.hive.metastore.api.ColumnStatsKey;
import org.apache.hadoop.hive.metastore.api.ColumnStatsRecord;
import org.apache.hadoop.hive.metastore.api.ExtendedStats;

/**
 * Per-request state lives in instance fields that execute and its helpers overwrite, so concurrent
 * execute calls on one instance would share them.
 */
public class JobPlanOperation implements Operation {

  private Context context;
  /**
   * Replaced for every non-DDL task by generationAction, then filled with temp paths, profile
   * files, inputs, outputs, settings and query before being handed to that task's SqlActionPlan.
   */
  private SqlActionExecutorContext sqlActionExecutorContext;
  /**
   * Copied from request.detail at the start of execute and may be null; generationAction checks it
   * before reading statement traits.
   */
  private DataTaskDetail dataTaskDetail;
  private Logger logger = SqlTaskLogger.getLogger();
  private TaskEnvironmentHelper helper;

  /**
   * Binds to the Context singleton, so every instance reads and writes the same shared settings
   * and task context.
   */
  public JobPlanOperation() {
    context = Context.getInstance();
    helper = new TaskEnvironmentHelper(context, logger);
  }

  /**
   * Returns from inside the loop on one of these: failure, cancellation, planning-only mode, or
   * the last batch finishing. The service-mode rerun exception is thrown before any task is
   * pruned.
   */
  public QueryResult execute(CompileResult request) {
    ContextHelper.setSubStatusToNativeSqlTask(context, 1240L);
    if (!requestSanityCheck(request)) {
      throw new OdpsSqlTaskException("Illegal Request in FuxiPlanImpl");
    }

    // Assigned on every call, so a request without cost info clears a driver left in the shared
    // context by an earlier request.
    context.getSqlTaskContext().costInfoDriver =
        request.costInfo == null ? null : new CostInfoDriver(request.costInfo);

    SettingsManager settingsManager = context.getSettingsManager();

    // Isolation settings are processed before the service-mode check because that check asks
    // helper.isIsolationEnabled.
    helper.processIsolationSettings(request.hasUserCode);

    dataTaskDetail = request.detail;

    // 如果需要隔离用户代码，或limited模式下有用户代码，
    // 则关闭SERVICE_MODE并重跑
    String serviceMode = settingsManager.get("odps.service.mode");
    // Example: service mode "limited" with hasUserCode true matches even when isolation is off.
    // The setting is switched to "off" before throwing, so a rerun reads "off".
    if (SettingsManager.isRunInServiceMode(serviceMode) &&
        (helper.isIsolationEnabled(request.hasUserCode) ||
            (Objects.equals(serviceMode, "limited") && request.hasUserCode))) {
      // 关闭SERVICE_MODE，抛出异常，这个是预期行为
      settingsManager.set("odps.service.mode", "off");
      String subProcessMode = settingsManager.get("alsario.odps.sql.subprocess.mode");
      String msg = String.format("%s ServiceMode was turned off. subProcessMode: %s, " +
              "hasUserCode: %s, servicemode: %s",
          context.getInstanceId(), subProcessMode, request.hasUserCode, serviceMode);
      logger.logInfo(msg);
      throw new OdpsNeedRerunForServiceModeException(msg);
    }

    List<PlanExecutionResult> results;
    OdpsTaskDriver jobPlan = request.jobPlan;
    // A compile that gives no data job (a SET alone, a statement skipped as its target exists)
    // has nothing to run and ends as DDL does, with no result.
    if (jobPlan == null) {
      return new QueryResult("", QueryResult.EQueryStatus.QUERY_DDL);
    }
    // Starting at MIN_VALUE makes the first non-DDL task always update the plan count.
    int maxPlanId = Integer.MIN_VALUE;
    List<? extends DataTask> tasks;
    OdpsDataTask dataTask;
    // Each pass handles one batch of leaf tasks. The loop ends only through a return.
    while (true) {
      results = new ArrayList<>();
      // The plan bytes stored in the context are serialized after this pruning call.
      tasks = ((TaskDriver) jobPlan).pruneLeafTasks();
      this.context.setJobPlan(((TaskDriver) jobPlan).plan2ByteArray());
      List<SqlActionPlan> sqlActionPlans = new ArrayList<>();
      // 没有待执行的任务且只剩一个task时为最后一个plan
      final boolean isFinalPlan = !((TaskDriver) jobPlan).hasPendingTasks() && tasks.size() == 1;
      logger.logInfo("isFinalPlan is " + isFinalPlan);

      for (DataTask task : tasks) {
        int planId = task.getSeqId();
        ExecutionPlan plan = task.getPhysicalPlan();

        context.getSqlTaskListener().onPhysicalPlanGenerated(planId, plan);
        // A DDL task gets its own empty executor context and does not touch
        // sqlActionExecutorContext, maxPlanId or the plan count.
        if (task.isDdl()) {
          DDLTask.fillSettings(request.sqlTaskRequest);
          DdlExecutionPlan ddlPlan = (DdlExecutionPlan) plan;
          Ddltask.DDLTaskPB ddlTask = (Ddltask.DDLTaskPB) (Object) ddlPlan.getData();
          SqlAction sql = new PureDdlAction(ddlTask, request.sqlTaskRequest, planId);
          sqlActionPlans.add(new SqlActionPlan(sql, new SqlActionExecutorContext()));
          continue;
        } else {
          // 1 check permission

          helper.checkPermissions(dataTaskDetail);

          // 2 dump task node and diagnostic info
          SqlAction rootAction;
          // Dump failures are only logged; an IOException here does not stop the task.
          try {
            dataTask = (OdpsDataTask) task;
            OdpsCompilerHelper.dumpDataTaskNode(dataTask,
                settingsManager.isTestingMode(), context.getScratchDir());
            SqlTaskNativeConnector nativeConnector = context.getDependencyFactory()
                .getSqlTaskNativeConnector(context.getTaskPtr());
            boolean isPublic = "true".equalsIgnoreCase(
                settingsManager.get("alsario.odps.mode.public"));
            OdpsCompilerHelper.dumpDiagnosticInfo(dataTask, nativeConnector, isPublic);
          } catch (IOException e) {
            logger.warning("dumpDataTaskNode failed.", OdpsSqlTaskException.debugString(e));
          }
          request.handleErrorsAndWarnings();

          // The post-processed wrapper is merged into the settings before generationAction, so
          // action generation runs after the merge.
          Pot.ExecutionPlan wrapper = helper.postProcessPot(
              ((PotExecutionPlan) plan).getData(), dataTaskDetail);
          // 3 generate sql action tree.
          PotProtoHelper.mergePotSettings(request.planSettings, wrapper, settingsManager);
          // generationAction replaces sqlActionExecutorContext, so the extraction and assignments
          // below write into the context created for this task.
          rootAction = generationAction(wrapper, request, planId, isFinalPlan);
          // Only a higher sequence id raises the count. Example: tasks with ids 0 then 2 set the
          // count to 1, then to 3.
          if (planId > maxPlanId) {
            maxPlanId = planId;
            // 更新任务的总的子任务数量
            ContextHelper.setPlanCount(context, maxPlanId + 1);
          }
          // 提取下inputs, outputs.
          PotProtoHelper.extractInputsOutputsFromPot(sqlActionExecutorContext.inputs,
              sqlActionExecutorContext.outputs, wrapper);
          sqlActionExecutorContext.settings = request.sqlTaskRequest.settings;
          sqlActionExecutorContext.query = request.sqlTaskRequest.query;
          sqlActionPlans.add(new SqlActionPlan(rootAction, sqlActionExecutorContext));
        }
      }

      // All plans of this batch run together; isFinalPlan tells the executor whether this is the
      // last batch.
      ExecuteOperation executorDriver = new ExecuteOperation(sqlActionPlans, isFinalPlan);

      executorDriver.execute();

      // Plans are checked in batch order, and the first failed or cancelled one ends execute;
      // later plans in the batch are not checked.
      for (SqlActionPlan sqlActionPlan : sqlActionPlans) {
        // check plan result.
        SqlAction pureDDL = sqlActionPlan.root;
        // A failure with a task status keeps that status; otherwise the result is a plain
        // QUERY_FAIL.
        if (pureDDL.getStatus() == JobPlan.SqlActionStates.FAILED) {
          if (pureDDL.taskStatus != null) {
            return new QueryResult(pureDDL.result, pureDDL.taskStatus, null, SqlTaskModules.UNKNOWN);
          } else {
            return new QueryResult(pureDDL.result, QueryResult.EQueryStatus.QUERY_FAIL);
          }
        } else if (pureDDL.getStatus() == JobPlan.SqlActionStates.JOB_CANCELLED) {
          return QueryResult.createCancelResult();
        }
        // A PureDdlAction never yields data. For other roots, only an exact SelectAction class
        // counts as data, because getClass equality excludes subclasses. Only non-data plans reset
        // the Odps client.
        if (pureDDL instanceof PureDdlAction) {
          results.add(new PlanExecutionResult(false, null));
          context.getOdps().reset();
        } else {
          boolean hasDataResult = (pureDDL.getClass() == SelectAction.class);
          results.add(new PlanExecutionResult(hasDataResult, pureDDL.result));
          if (!hasDataResult) {
            context.getOdps().reset();
          }
        }
        // In planning-only mode execute returns after the first plan that passed the checks. The
        // type is SCRIPTMODE in script mode, SELECT for a SelectAction root, and INSERT for any
        // other root.
        if (context.getSettingsManager().isPlanningOnly()) {
          SQLPlanRespsone sqlPlanRespsone = SQLPlanRespsone.fromDetail(dataTaskDetail);
          if (settingsManager.isScriptMode()) {
            sqlPlanRespsone.sqlType = "SCRIPTMODE";
          } else {
            if (pureDDL.getClass() == SelectAction.class) {
              sqlPlanRespsone.sqlType = "SELECT";
            } else {
              sqlPlanRespsone.sqlType = "INSERT";
            }
          }
          sqlPlanRespsone.sql = request.sqlTaskRequest.query;
          return new QueryResult(sqlPlanRespsone.toJson(), QueryResult.EQueryStatus.QUERY_SQLPLAN);
        }
      }

      // Stops when the driver has nothing pending; only then is executorDriver.done called before
      // the query result is read.
      if (!((TaskDriver) jobPlan).hasPendingTasks() || settingsManager.isPlanningOnly()) {
        // final plan executed, finish
        executorDriver.done();
        return executorDriver.getQueryResult();
      } else {
        // multiple plan executed, plan again
        List<String> result = new ArrayList<>();
        for (PlanExecutionResult r : results) {
          if (r != null && r.hasDataResult) {
            SelectDesc desc = JsonHelper.create().fromJson(r.result, SelectDesc.class);

            JsonArray resultJson = DependencyProvider.getDependencyFactory().getCFile()
                .fetchSelectDescResult(desc, desc.isJob);

            result.add(JsonHelper.create().toJson(resultJson));
          } else {
            result.add("");
          }
        }
        logger.logInfo("InSubQuery result : %s", JsonHelper.create().toJson(result));
        ((TaskDriver) jobPlan).finishTasksWithResults(result);
      }
    }
  }

  private boolean requestSanityCheck(CompileResult compileResult) {
    return true;
  }

  /**
   * configFile carries the plan id throughout this class, because generationAction is called with
   * the task's sequence id.
   */
  private SqlAction geneateSelectAction(SelectDesc selectDesc, int configFile) {
    return new SelectAction(selectDesc, configFile);
  }

  /**
   * Outcome of one plan in a batch; result is the action's result string, read only when
   * hasDataResult is true.
   */
  static class PlanExecutionResult {
    boolean hasDataResult;
    String result;

    PlanExecutionResult(boolean hasDataResult, String result) {
      this.hasDataResult = hasDataResult;
      this.result = result;
    }
  }

  /**
   * Builds the action tree for one task. A select that needs no job is a lone SelectAction. An
   * analyze statement is an analyze-persist action over the PlanAction. Anything else is a
   * DdlAction over an optional MergeAction over the PlanAction, or the bare PlanAction when there
   * are no DDL plans. A select that needs a job adds SelectAction over MergeAction on top of that.
   */
  private SqlAction generationAction(Pot.ExecutionPlan wrapper,
                                     CompileResult compileResult, int configFile, boolean isFinalPlan) {
    SqlAction rootAction;
    // Must be created before generationPlanAction, which fills its tableTempPath that getDdlPlans
    // and the analyze branch read.
    sqlActionExecutorContext = new SqlActionExecutorContext();
    AdhocSinkResult sinkResult = helper.genSelectInfo(wrapper, dataTaskDetail);
    SelectDesc selectDesc = null;
    // A null detail counts as not an analyze statement.
    boolean isAnalyze = dataTaskDetail != null && dataTaskDetail.getStatementTraits().isAnalyzeStatment;

    // An analyze statement never takes the select path, even when a select descriptor was
    // produced.
    if (sinkResult.selectDesc != null && !isAnalyze) {
      // only select
      selectDesc = sinkResult.selectDesc;
      // The descriptor is published to the connector only for the final plan.
      if (isFinalPlan) {
        ContextHelper.getSqlTaskConnector(context)
            .setInformation("java_sqltask_set_select_desc", JsonHelper.create().toJson(selectDesc));
      }
      if (!selectDesc.isJob) {
        // no job needed, single select action
        return geneateSelectAction(selectDesc, configFile);
      } // else select job, go through the following workflow.
      // select desc information will be used by stage 3.
    }

    // Set before the plan action is generated, so the one-reducer setting is in place when the
    // plan is built.
    if (isAnalyze) {
      context.getSettingsManager().set("odps.sql.reducer.instances", "1");
    }

    PlanAction planAction = generationPlanAction(wrapper, sinkResult, configFile, compileResult);

    if (isAnalyze) {

      Map<String, String> subTaskTmpPath = sqlActionExecutorContext.tableTempPath;
      // The analyze job is expected to write exactly one temp output; that single path becomes the
      // stats meta file path.
      assert (subTaskTmpPath.size() == 1);

      ExtendedStats extendedStats = new ExtendedStats();
      extendedStats.setMode("external_file");
      extendedStats.setOp("combine");

      String tmpPersistDir = subTaskTmpPath.values().iterator().next();

      // Every operator of every Pot task is visited, and each table scan assigns the stats fields,
      // so the last table scan visited sets them.
      for (Pot.Task task : wrapper.getPot().getTasksList()) {
        for (Pot.PhysicalOperator operator : task.getOperatorTreeList()) {
          if (operator.hasDataSource()) {
            if (operator.getDataSource().hasTableScan()) {
              Tablescan.TableScan tableScan = operator.getDataSource().getTableScan();
              com.aliyun.odps.sqltask.pot.Table inputTable = com.aliyun.odps.sqltask.pot.Table.from(tableScan);
              extendedStats.dbName = inputTable.getProject();
              extendedStats.tableName = inputTable.getTable();
              extendedStats.tableId = inputTable.getTableId();
              extendedStats.setStatsMetaFilePath(tmpPersistDir);
              // An unpartitioned table records its own data version. A partitioned one gets one
              // record per partition, keyed by escaped spec, partition id, and a version derived
              // from the cluster version property and storage location.
              if (inputTable.getPartitions().isEmpty()) {
                extendedStats.setTblDataVersion(inputTable.getDataVersion());
              } else {
                List<ColumnStatsRecord> partitionList = new ArrayList<>();
                context.getOdps().getProjects()
                    .get(tableScan.getProject()).getTables().get(tableScan.getTable()).getSchema();

                for (PartitionSpecProtos.PartitionSpec partitionSpec : inputTable.getPartitions()) {
                  ColumnStatsRecord partitionRecord = new ColumnStatsRecord();
                  partitionRecord.key = new ColumnStatsKey();
                  partitionRecord.key.setObjectName(
                      PartitionUtils.escapePartSpec(PotProtoHelper.getPartitionSpec(partitionSpec)));

                  Map<String, String> propertiesMap = PotProtoHelper.getProperties(
                      partitionSpec.getPropertiesList());
                  partitionRecord.key.setObjectId(propertiesMap.get(MetaUtil.PARTITION_ID));

                  String tableClusterVersionStr = propertiesMap.get(MetaUtil.CLUSTER_VERSION);
                  partitionRecord.key.setVersion(com.aliyun.odps.sqltask.pot.Table.getDataVersion(
                      tableClusterVersionStr, partitionSpec.getSd().getLocation()));
                  partitionList.add(partitionRecord);
                }
                extendedStats.setPtColumnStats(partitionList);
              }
            }
          }
        }
      }

      rootAction = SqlActionFactory.createAnalyzePersistAction(configFile, context.getProjectName(), context.getUser(),
          context.getTaskId(), extendedStats, planAction);
    } else {

      // getDdlPlans also registers temp directories for recycling. Volume outputs are appended to
      // the same list next, so the listener and the DdlAction see them too.
      List<PotProtoHelper.DDLPlan> ddlPlan = getDdlPlans(wrapper, planAction);

      attachVolumeDDLPlan(ddlPlan, planAction);

      Context.getInstance().getSqlTaskListener().onDdlPlanGenerated(configFile, ddlPlan);

      // 2 generate ddl action.
      if (ddlPlan != null && ddlPlan.size() > 0) {
        rootAction = generateDDLAction(planAction, ddlPlan);
      } else {
        rootAction = planAction;
      }

      // 3 merge result files and read them with a select action
      if (selectDesc != null) {
        SqlAction merge = generationMergeAction(selectDesc, configFile);
        merge.addChildren(rootAction);
        rootAction = geneateSelectAction(selectDesc, configFile);
        rootAction.addChildren(merge);
        if (Context.getInstance().isLocalRun()) {
          selectDesc.location = LocalRunCFile.getResultPath(rootAction);
        }
      }
    }
    logger.logInfo("GenerationAction finished");
    return rootAction;
  }

  /**
   * Scans only the direct children of the plan action, where generationPlanAction places one
   * FuxiAction. Each output volume adds a DDLPlan with volumeName set, which generateMergeAction
   * later skips.
   */
  private void attachVolumeDDLPlan(List<PotProtoHelper.DDLPlan> ddlPlanList, PlanAction planAction) {
    for (SqlAction subAction : planAction.getChildren()) {
      // 如果是FuxiAction, 而且outVolumeInfo不为空，则手动添加一个Plan
      if (subAction instanceof FuxiAction) {
        if (((FuxiAction)subAction).outVolumeInfo != null) {
          for (VolumeInfo.VolumeOutputInfo outputInfo : ((FuxiAction) subAction).outVolumeInfo) {
            PotProtoHelper.DDLPlan ddlPlan = new PotProtoHelper.DDLPlan();
            ddlPlan.sourceDir = outputInfo.getTempDirName();
            ddlPlan.tempLocation = outputInfo.getmTempLocation();
            ddlPlan.dbName = outputInfo.getmProjectName();
            ddlPlan.volumeName = outputInfo.getmVolumeName();
            ddlPlan.partitionSpec = outputInfo.getmPartitionSpec();
            ddlPlanList.add(ddlPlan);
          }
        }
      }
    }
  }

  /**
   * The DdlAction is always the root, with a MergeAction between it and the plan action when
   * merging is enabled and one could be built. Outside service mode, merging needs
   * odps.task.merge.enabled equal to "true". In service mode, it needs the service-mode merge flag
   * set to anything but "false".
   */
  private SqlAction generateDDLAction(SqlAction planAction, List<PotProtoHelper.DDLPlan> ddlPlan) {
    SqlAction rootAction;
    DdlAction ddlAction = new DdlAction(ddlPlan,
        context.getProjectName(), context.getUser(), context.getTaskId(), planAction.getPlanId());

    ThreadLocalStopWatch.start("GenMergeAction" + planAction.getPlanId(), context);
    if ((getNeedMergeSmallFiles() && !getIsServiceModeJob())
        || (getIsServiceModeTaskMergeEnabled() && getIsServiceModeJob())) {
      SqlAction mergeAction = generateMergeAction(ddlPlan, planAction.getPlanId());
      // A null merge action means no DDL plan was eligible, so the plan action hangs directly
      // under the DdlAction.
      if (mergeAction != null) {
        mergeAction.addChildren(planAction);
        rootAction = ddlAction;
        rootAction.addChildren(mergeAction);
      } else {
        ThreadLocalStopWatch.stop("GenMergeAction" + planAction.getPlanId(), context);
        rootAction = ddlAction;
        rootAction.addChildren(planAction);
      }
    } else {
      ThreadLocalStopWatch.stop("GenMergeAction" + planAction.getPlanId(), context);
      rootAction = ddlAction;
      rootAction.addChildren(planAction);
    }

    return rootAction;
  }


  /**
   * Builds DDL plans from the Pot and the plan configuration, using the temp paths that
   * generationPlanAction stored.
   */
  private List<PotProtoHelper.DDLPlan> getDdlPlans(Pot.ExecutionPlan wrapper, PlanAction planAction) {
    Map<String, String> subTaskTmpPath = sqlActionExecutorContext.tableTempPath;
    List<PotProtoHelper.DDLPlan> ddlPlan = PotProtoHelper.genDDLPlan(wrapper, planAction.planConf, subTaskTmpPath);
    String odpsSqlEnforceClustering = context.getSettingsManager().get("odps.sql.enforce.clustering");

    for (PotProtoHelper.DDLPlan plan : ddlPlan) {
      // If clustering enforcement is set, any value except "false" turns it on; if unset, each
      // plan keeps its own value.
      if (odpsSqlEnforceClustering != null) {
        plan.odpsSqlEnforceClustering = !"false".equals(odpsSqlEnforceClustering);
      }
      // mark temporary data for recycle
      if (plan.tableName != null && plan.sourceDir != null) {
        // A trailing slash is added before registering, for example "a/b" becomes "a/b/". External
        // tables go to external temporary data, others to recycling.
        String tmpDir = plan.sourceDir;
        if (!tmpDir.endsWith("/")) {
          tmpDir += "/";
        }
        if (plan.external) {
          context.getSqlTaskContext().addExternalTemporaryData(tmpDir);
        } else {
          context.getSqlTaskContext().addTempDirectoryForRecycle(tmpDir);
        }
        logger.logInfo(context.getInstanceId() + " Added temporary directory for recycling:" + tmpDir);
      }
    }

    return ddlPlan;
  }

  /**
   * Only the exact, case-sensitive value "true" enables merging; unset means off.
   */
  private boolean getNeedMergeSmallFiles() {
    String autoMerge =
        context.getSettingsManager().getValueByKey("odps.task.merge.enabled");
    return autoMerge != null && autoMerge.equals("true");
  }

  /**
   * Any value except "off" counts as service mode; unset counts as not.
   */
  private boolean getIsServiceModeJob() {
    String serviceModeFlag =
        context.getSettingsManager().getValueByKey("odps.service.mode");
    return (serviceModeFlag != null && !serviceModeFlag.equals("off"));
  }

  /**
   * Unset means disabled; any value other than "false" means enabled.
   */
  private boolean getIsServiceModeTaskMergeEnabled() {
    String serviceModeTaskMergeFlag =
        context.getSettingsManager().getValueByKey("odps.service.mode.task.merge.enabled");
    return (serviceModeTaskMergeFlag != null && !serviceModeTaskMergeFlag.equals("false"));
  }

  /**
   * Collects parallel lists with one entry per eligible DDL plan. A plan qualifies when it has a
   * source dir, no volume, is not external, has cluster type null or "none", and has a non-empty
   * dbName. Returns null when none qualify; the merge threshold passed on is -1.
   */
  private SqlAction generateMergeAction(List<PotProtoHelper.DDLPlan> ddlPlans, int configFile) {
    List<String> inputs = new ArrayList<>();
    List<String> tmpDirs = new ArrayList<>();
    List<String> outputFormats = new ArrayList<>();
    List<String> javaCompressStrategy = new ArrayList<>();

    Context context = Context.getInstance();

    for (PotProtoHelper.DDLPlan planMap : ddlPlans) {
      if (planMap.sourceDir != null
          && planMap.volumeName == null
          && !planMap.external
          && (planMap.odpsClusterType == null
              || planMap.odpsClusterType.equalsIgnoreCase("none"))) {
        String input = planMap.sourceDir;
        if (StringUtil.isNullOrEmpty(planMap.dbName)) {
          logger.logInfo("Can't generate merge plan %s",
              JsonHelper.create().toJson(planMap));
          continue;
        }
        inputs.add(input);

        // Each merge output directory is registered for recycling as soon as it is chosen.
        String tmpDir = getTempPathByInput(input, planMap.dbName, context);
        tmpDirs.add(tmpDir);

        // 为了释放任务merge的临时目录
        context.getSqlTaskContext().addTempDirectoryForRecycle(tmpDir);

        String forceAliOrc =
            context.getSettingsManager()
                   .getValueByKey("odps.storage.force.aliorc");
        // Boolean.parseBoolean accepts "true" in any case and treats any other value as false.
        if (forceAliOrc != null && Boolean.parseBoolean(forceAliOrc)) {
          outputFormats.add("com.aliyun.alsario.serde.AliOrcOutputFormat");
        } else {
          outputFormats.add(planMap.outputFormat);
        }
        // A null compression strategy is stored as "" so the lists stay the same length.
        javaCompressStrategy.add(planMap.compressionStrategy == null ? "" : planMap.compressionStrategy);
      } else {
        logger.logInfo("Can't generate merge plan %s", JsonHelper.create().toJson(planMap));
      }
    }

    if (inputs.size() == 0) {
      logger.logInfo("INFO", "None to merge, MergeAction skipped.");
      return null;
    }

    return getMergeAction(configFile, inputs, tmpDirs, outputFormats, javaCompressStrategy,
                          context, -1);
  }

  /**
   * Merges a select job's result location into a temp directory. With no location the lists stay
   * empty but a MergeAction is still returned. The threshold comes from a global flag instead of
   * -1.
   */
  private SqlAction generationMergeAction(SelectDesc selectDesc, int configFile) {
    List<String> inputs = new ArrayList<>();
    List<String> tmpDirs = new ArrayList<>();
    List<String> outputFormats = new ArrayList<>();
    List<String> javaCompressStrategy = new ArrayList<>();

    if (selectDesc.location != null) {
      String input = selectDesc.location;
      inputs.add(input);
      String tmpDir = getTempPathByInput(input, context.getProjectName(), context);
      tmpDirs.add(tmpDir);

      String forceAliOrc =
          context.getSettingsManager()
              .getValueByKey("odps.storage.force.aliorc");
      if (forceAliOrc != null && Boolean.parseBoolean(forceAliOrc)) {
        outputFormats.add("com.aliyun.alsario.serde.AliOrcOutputFormat");
      } else {
        outputFormats.add("com.aliyun.alsario.serde.CFileOutputFormat");
      }
      javaCompressStrategy.add("");
    }
    return getMergeAction(configFile, inputs,
                          tmpDirs, outputFormats, javaCompressStrategy, context,
                          DependencyProvider.getDependencyFactory().getGlobalFlag().getIntValue("odps_sqltask_select_merge_smallfiles_threshold"));
  }

  /**
   * Copies the context identity, paths and formats into a new MergeAction. Each session setting,
   * when present, overrides its global flag, and Integer.parseInt throws NumberFormatException if
   * it is not an integer.
   */
  private MergeAction getMergeAction(int configFile, List<String> inputs, List<String> tmpDirs,
                                     List<String> outputFormats, List<String> javaCompressStrategy,
                                     Context context, int threadsHold) {
    MergeAction mergeAction = new MergeAction(configFile);
    mergeAction.user = context.getUser();
    mergeAction.project = context.getProjectName();
    mergeAction.cluster = context.getClusterName();
    mergeAction.clusterNuwa = ClusterInfo.getNuwaAddress(context.getClusterName());
    mergeAction.localScratchDir = context.getScratchDir();
    mergeAction.queryId = context.getTaskId();
    mergeAction.jobName = "merge";
    mergeAction.panguPaths = inputs;
    mergeAction.outputPaths = tmpDirs;
    mergeAction.odps_sqltask_select_merge_smallfiles_threshold = threadsHold;
    mergeAction.outputFormats = outputFormats;
    mergeAction.compressionStrategies = javaCompressStrategy;

    if (context.getSettingsManager()
            .getValueByKey("odps.merge.smallfile.filesize.threshold") != null) {
      mergeAction.fileSizeThreshold = Integer.parseInt(
          context.getSettingsManager()
                 .getValueByKey("odps.merge.smallfile.filesize.threshold"));
    } else {
      mergeAction.fileSizeThreshold = DependencyProvider.getDependencyFactory().getGlobalFlag()
                                                        .getIntValue("odps_g_merge_filesize_threshold");
    }
    if (context.getSettingsManager()
            .getValueByKey("odps.task.merge.wait.for.fuxi.timeout") != null) {
      mergeAction.waitForJobMasterTimeout = Integer.parseInt(
          context.getSettingsManager()
                 .getValueByKey("odps.task.merge.wait.for.fuxi.timeout"));
    } else {
      mergeAction.waitForJobMasterTimeout = DependencyProvider.getDependencyFactory()
                                                              .getGlobalFlag()
                                                              .getIntValue("odps_g_merge_wait_for_fuxi_timeout");
    }
    return mergeAction;
  }

  /**
   * Builds a temp directory on the same cluster as the input path. Local run asks the project info
   * for the cluster and uses volume "0"; otherwise cluster and volume are parsed from the path.
   * The result is the project URI followed by the context's tmp prefix.
   */
  private String getTempPathByInput(String tableDir, String dbName, Context context) {
    String cluster;
    String volume;
    if (context.isLocalRun()) {
      cluster = context.getDependencyFactory().getProjectInfo().getClusterNameByPath(tableDir);
      volume = "0";
    } else {
      cluster = ClusterInfo.getClusterNameByPath(tableDir);
      volume = ClusterInfo.getVolumeNameByPath(tableDir);
    }
    return context.getDependencyFactory().getProjectInfo().getPanguUri(dbName, cluster, volume) + context.getTmpDirPrefix();
  }

  /**
   * Applies Pot settings before reading runtime settings, so the listener sees the final values.
   * It then builds the plan info, wraps it in one FuxiAction under a PlanAction, and stores the
   * output tables' temp dirs and profile files in sqlActionExecutorContext.
   */
  private PlanAction generationPlanAction(Pot.ExecutionPlan wrapper, AdhocSinkResult sinkResult, int configFile,
                                          CompileResult compileResult) {
    helper.handleSettingsFromPot(wrapper, context.getSettingsManager().getFinalSettings());
    Map<String, String> runtimeSettings = context.getSettingsManager().getRuntimeSettings();
    context.getSqlTaskListener().onSettingGenerated(runtimeSettings, SqlTaskModules.RUNTIME);

    TaskEnvironmentHelper.FuxiPlanInfo info = helper.genFuxiPlan(wrapper, sinkResult, configFile,
        compileResult.detail == null ? null : compileResult.detail.resources);
    boolean isAutoMapJoinApplied = PotProtoHelper.isAutoMapJoinApplied(wrapper.getEnvironmentList());

    FuxiAction fuxiAction = new FuxiAction(info.fuxiJobName, info.nuwaAddr, true, configFile, wrapper,
        isAutoMapJoinApplied, compileResult.hasUserCode);
    fuxiAction.inVolumeInfo = info.inVolumeInfo;
    fuxiAction.outVolumeInfo = info.outVolumeInfo;
    fuxiAction.jobIO = info.jobIO;
    fuxiAction.jobConf = info.jobConf;

    // temporary directories of the output tables
    sqlActionExecutorContext.tableTempPath = JsonHelper.create()
        .fromJson(info.planConf.getAsJsonObject("pangu_tmp_dirs"), Map.class);
    sqlActionExecutorContext.profileDirFiles.putAll(info.pathRecorder);

    PlanAction planAction = new PlanAction(configFile, info.planConf);
    planAction.addChildren(fuxiAction);
    return planAction;
  }

  /**
   * Result-read descriptor that is written to and parsed from JSON through JsonHelper; key and
   * collectStats are transient, which Gson's default settings leave out of JSON. When isJob is
   * false the result is read without running a job, and location is the merge input for select
   * jobs.
   */
  public static class SelectDesc {

    public String location;
    public String archiveLocation;
    // partition = 'pt1' and ds = '20140102'''
    public List<String> partitionDirs;
    // [[pt1=pt1], [ds=20140102]]
    public List<List<Pair<String>>> partitions;
    public List<Pair<String>> schema;
    // [schedule need the relative index of columnRef.]
    public List<ColumnRef> neededColumns;
    public long limit;
    public long query_limit;
    public boolean isJob;
    public String capability;
    public int max_read_size;
    public String formatAs;
    public transient String key;
    public String timeZone;
    public transient boolean collectStats;
    public List<Table> input_tables;
    public List<View> input_views;
    // the inMemory field is used to indicate that SQL result is to be stored in memory in scheduler
    public boolean inMemory;
    public Boolean showColType;
  }

  /**
   * Project and table name of one input table listed in a SelectDesc.
   */
  public static class Table {

    String project;
    String table;

    public Table(String project, String table) {
      this.project = project;
      this.table = table;
    }
  }

  /**
   * Project and view name of one input view listed in a SelectDesc.
   */
  public static class View {

    String project;
    String name;

    public View(String project, String viewName) {
      this.project = project;
      this.name = viewName;
    }
  }

  /**
   * Produced by helper.genSelectInfo; a non-null selectDesc marks the task as producing user
   * select output.
   */
  public static class AdhocSinkResult {

    public SelectDesc selectDesc; // user select output
    public Map<String, SelectDesc> freerideStatsDescs; // internal analyze info
    public Map<String, String> adHocSinkTmpPath = new HashMap<>();

    public AdhocSinkResult() {
      freerideStatsDescs = new HashMap<>();
    }
  }

  /**
   * Two-item list built on ArrayList, so it serializes as a JSON array; makePair("ds", "20140102")
   * gives ["ds","20140102"].
   */
  public static class Pair<T> extends ArrayList<T> {

    public static <T> Pair<T> makePair(T a, T b) {
      Pair<T> pair = new Pair<T>();
      pair.add(a);
      pair.add(b);
      return pair;
    }
  }

  /**
   * One needed column: its relative index and the alias it is shown under.
   */
  public static class ColumnRef {

    public int index;
    public String alias;

    public ColumnRef(int index, String alias) {
      this.index = index;
      this.alias = alias;
    }
  }

}
