/*
 * Runs a tree of SqlAction nodes: Fuxi jobs, merge jobs, DDL plans, selects, pure DDL, freeride
 * statistics and analyze persistence. Each node is dispatched through accept to the matching visit
 * overload. An overload acts only when needProcess says the node is unfinished and every child has
 * succeeded; otherwise it hands the node to SqlActionExecutorBase. Work is split into status
 * steps: a submitted job is left in JOB_REGISTERED, and each later visit polls it once, sleeping
 * briefly if it is still running, so finishing a job takes repeated visits. After most status
 * changes the whole tree is saved through the Context failover object. All visits share the plan's
 * executor context, the logger and the Context singleton.
 */
package com.aliyun.odps.sqltask.operation;

import alsario.odps.pot.Pot;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.ProfileDirManager;
import com.aliyun.odps.compiler.VolumeInfo;
import com.aliyun.odps.compiler.explain.StringUtil;
import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.util.IOUtil;
import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.fs.Path;
import com.aliyun.odps.meta.client.jni.PanguFileSystem;
import com.aliyun.odps.meta.util.JsonUtils;
import com.aliyun.odps.metadata.common.ExtendedStatsUtil;
import com.aliyun.odps.optimizer.GsonUtils;
import com.aliyun.odps.sqltask.CostInfoDriver;
import com.aliyun.odps.sqltask.DDLPlanStatItem;
import com.aliyun.odps.sqltask.FunctionUtils;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.MeteringCollector;
import com.aliyun.odps.sqltask.OdpsCapabilityHelper;
import com.aliyun.odps.sqltask.OdpsDag2Exception;
import com.aliyun.odps.sqltask.OdpsNeedRerunForAutoMapJoin;
import com.aliyun.odps.sqltask.OdpsNeedRerunForDataCacheException;
import com.aliyun.odps.sqltask.OdpsNeedRerunForDataOverride;
import com.aliyun.odps.sqltask.OdpsNeedRerunForServiceModeException;
import com.aliyun.odps.sqltask.OdpsSessionException;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.PotProtoHelper;
import com.aliyun.odps.sqltask.RerunTools;
import com.aliyun.odps.sqltask.SettingsManager;
import com.aliyun.odps.sqltask.ThreadLocalStopWatch;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.ContextHelper;
import com.aliyun.odps.sqltask.contract.JobPlan;
import com.aliyun.odps.sqltask.contract.QueryResult;
import com.aliyun.odps.sqltask.dependency.CFile;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.GlobalDependencyFactory;
import com.aliyun.odps.sqltask.dependency.JobMaster;
import com.aliyun.odps.sqltask.dependency.MetaDataClient;
import com.aliyun.odps.sqltask.dependency.ScratchDirManager;
import com.aliyun.odps.sqltask.dependency.ShenshuClient;
import com.aliyun.odps.sqltask.dependency.SqlTaskUtil;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunJobMaster;
import com.aliyun.odps.sqltask.job.ErrorMessageCollector;
import com.aliyun.odps.sqltask.job.Job;
import com.aliyun.odps.sqltask.job.JobInfo;
import com.aliyun.odps.sqltask.job.JobStatusWalker;
import com.aliyun.odps.sqltask.job.JobSummaryCollector;
import com.aliyun.odps.sqltask.job.Jobs;
import com.aliyun.odps.sqltask.job.OdpsJobSummary;
import com.aliyun.odps.sqltask.job.SimpleJobStatus;
import com.aliyun.odps.sqltask.job.Status;
import com.aliyun.odps.sqltask.job.description.DescGenerator;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.odps.sqltask.operation.action.AnalyzePersistAction;
import com.aliyun.odps.sqltask.operation.action.DdlAction;
import com.aliyun.odps.sqltask.operation.action.FreeRideStatsAction;
import com.aliyun.odps.sqltask.operation.action.FuxiAction;
import com.aliyun.odps.sqltask.operation.action.MergeAction;
import com.aliyun.odps.sqltask.operation.action.PlanAction;
import com.aliyun.odps.sqltask.operation.action.PureDdlAction;
import com.aliyun.odps.sqltask.operation.action.SelectAction;
import com.aliyun.odps.sqltask.operation.action.SqlAction;
import com.aliyun.odps.sqltask.operation.action.SqlFailover;
import com.aliyun.odps.sqltask.project.ProjectExtendedMeta;
import com.aliyun.odps.sqltask.project.ProjectMetaUtil;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.hive.metastore.api.ColumnStatsKey;
import org.apache.hadoop.hive.metastore.api.ColumnStatsRecord;
import org.apache.hadoop.hive.metastore.api.ColumnStatsValue;
import org.apache.hadoop.hive.metastore.api.ExtendedStats;

/**
 * Each overload either finishes its work and returns null, or calls super.visit when the action
 * must not be processed now. The DdlAction and AnalyzePersistAction overloads also call
 * super.visit after processing.
 */
public class SqlActionExecutor extends SqlActionExecutorBase {
  /**
   * When true, a successful Fuxi submission closes the Odps handle in Context. The flag is also
   * passed to every failover save.
   */
  private final boolean isFinalJob;
  /**
   * Supplies the root action, which every failover save records, and the executor context shared
   * by all visits. The root also receives the result of a PureDdlAction.
   */
  private SqlActionPlan plan;
  private Logger logger;

  /**
   * Milliseconds to sleep when a registered merge or Fuxi job is polled and found unfinished, so
   * that back-to-back visits do not spin.
   */
  private static final int POLL_TIME = 20;

  private static final int PB_RECURSION_LIMIT = 4096;

  private static final int PB_SIZE_LIMIT = (1 << 26);

  public SqlActionExecutor(SqlActionPlan root, boolean isFinalJob) {
    this.isFinalJob = isFinalJob;
    this.plan = root;
    this.logger = SqlTaskLogger.getLogger();
  }

  @Override
  public SqlAction getRoot() {
    return plan.root;
  }

  @Override
  public void visit() {
    visit(plan.root, plan.sqlActionExecutorContext);
  }

  /**
   * Saves the state of the whole tree, starting at plan.root and not only the current action,
   * together with the shared context and isFinalJob.
   */
  private void persistFailoverInfo() {
    logger.logInfo("visit(FuxiAction) before persistFailoverInfo");
    SqlFailover sqlFailover = Context.getInstance().getFailover();
    sqlFailover.persistFailoverInfo(plan.root, plan.sqlActionExecutorContext, isFinalJob, logger);
    logger.logInfo("visit(FuxiAction) after persistFailoverInfo");
  }

  @Override
  public Void visit(SqlAction action, SqlActionExecutorContext executorContext) {
    // Double dispatch: accept calls back the visit overload for the action's runtime type. The
    // result is always null.
    action.accept(this, executorContext);
    return null;
  }

  /**
   * Searches every inner map of the outputs mapping, in its iteration order, and returns the first
   * entry for op. For example, if op "Op_2" appears only in the second inner map, that map's entry
   * is returned. When no map holds op, the exception aborts generateDDLPlanStats; its caller in
   * visit(DdlAction) catches and logs it.
   */
  private SqlActionExecutorContext.TablePartition getFullRealName(String op, Map<String, Map<String,
      SqlActionExecutorContext.TablePartition>> outputsMapping) {
    for (Map<String, SqlActionExecutorContext.TablePartition> it : outputsMapping.values()) {
      if (it.containsKey(op)) {
        return it.get(op);
      }
    }

    throw new OdpsSqlTaskException("Op has no corresponding realName");
  }

  /**
   * Turns per-operator record counts from the finished job's summary into per-table or
   * per-partition DDLPlanStatItem totals on each DDL plan. It also builds the ExtendedStats JSON
   * that the metadata service receives with the plan.
   */
  private void generateDDLPlanStats(List<PotProtoHelper.DDLPlan> ddlPlans, OdpsJobSummary jobstats,
      SqlActionExecutorContext sqlActionExecutorContext) {
    Map<String, Long> op2RecordNum = new LinkedHashMap<>();
    for (Map.Entry<String, OdpsJobSummary.ItemCount> task : jobstats.outputs.entrySet()) {
      for (Map.Entry<String, Long> operator : task.getValue().entrySet()) {
        op2RecordNum.put(operator.getKey(), operator.getValue());
      }
    }

    for (PotProtoHelper.DDLPlan ddlPlan : ddlPlans) {
      Map<String, DDLPlanStatItem> stat = new LinkedHashMap<>();
      // Plans with no related operators, and volume plans, are skipped whole: their stats and
      // extendedStats keep whatever they already held.
      if (ddlPlan.relatedPotOp == null) {
        logger.logWarning(Context.getInstance().getInstanceId() + " relatedPotOp is null.");
        continue;
      }
      if (ddlPlan.volumeName != null) {
        logger.logWarning(Context.getInstance().getInstanceId()
            + " Volume ddlplan skip updating logical statistics.");
        continue;
      }

      // Stats are attached only if every related operator matched at least one output key. One
      // unmatched operator drops all record counts for this plan, but the extended-stats block
      // below still runs.
      boolean resultValid = true;
      Set<String> partNames = new LinkedHashSet<>();
      for (String op : ddlPlan.relatedPotOp) {
        boolean opMatched = false;
        for (OdpsJobSummary.ItemCount op2Num : jobstats.outputs.values()) {
          for (Map.Entry<String, Long> ap : op2Num.entrySet()) {
            // An output key has the form "op/k1=v1/k2=v2": the first segment is the operator name
            // and the rest are partition key/value pairs. For example, "Op_1/p=a/q=b" gives op
            // "Op_1" and extra {p=a, q=b}.
            String[] ap_parts = ap.getKey().split("/");
            if (ap_parts[0].equals(op)) {
              opMatched = true;

              Map<String, String> extra = null;
              // A key with no "/" leaves extra null, so the partition is resolved from the
              // TablePartition alone.
              if (ap_parts.length > 1) {
                extra = new LinkedHashMap<>();
                for (int i = 1; i < ap_parts.length; ++i) {
                  String[] split = ap_parts[i].split("=");
                  extra.put(split[0], split[1]);
                }
              }

              SqlActionExecutorContext.TablePartition tablePartition = getFullRealName(op,
                  sqlActionExecutorContext.outputs);
              Pair<String, String> fullStringAndPartName = tablePartition
                  .getFullStringAndPartName(extra, true);
              String partName = fullStringAndPartName.getValue();
              // Partition names are collected only when plan-level logical stats (ls) exist,
              // because they are used only to key the per-partition column stats below.
              if (ddlPlan.ls != null && partName != null) {
                partNames.add(partName);
              }
              String fullEscapedName = fullStringAndPartName.getKey();
              // Counts from different tasks or keys that resolve to the same escaped name are
              // summed. For example, two tasks writing 10 and 15 records into one partition give a
              // record_num of 25.
              if (!stat.containsKey(fullEscapedName)) {
                DDLPlanStatItem value = new DDLPlanStatItem();
                value.record_num = 0L;
                stat.put(fullEscapedName, value);
              }
              DDLPlanStatItem value = stat.get(fullEscapedName);
              long records = ap.getValue();
              value.record_num += records;
            }
          }
        }
        if (!opMatched) {
          resultValid = false;
          break;
        }
      }

      if (resultValid) {
        ddlPlan.stats = stat;
      }

      // An "overwrite" op is recorded when the plan replaces data, and "merge" otherwise.
      if (ddlPlan.ls != null || ddlPlan.extendedStats != null) {
        try {
          ExtendedStats extendedStats = new ExtendedStats();
          extendedStats.setOp(ddlPlan.replace ? "overwrite" : "merge");
          extendedStats.setDbName(ddlPlan.dbName);
          extendedStats.setTableName(ddlPlan.tableName);
          extendedStats.setTableId(ddlPlan.tableId);

          // Ends as "external_file" if only the freeride file was moved, "embedded" if only plan
          // stats were converted, and "mixed" if both were. If it stays null, extendedStats is
          // left as it was.
          String statMode = null;

          // On entry, extendedStats holds the freeride directory path. getFreerideStat moves the
          // statistics file and returns its new path. A failure here is only logged, and plan
          // stats are still tried.
          if (ddlPlan.extendedStats != null) {
            try {
              String freerideStat = getFreerideStat(ddlPlan.isDP, ddlPlan.sourceDir,
                  ddlPlan.extendedStats);
              extendedStats.setStatsMetaFilePath(freerideStat);
              statMode = "external_file";
            } catch (Exception e) {
              logger.error(e.getMessage());
            }
          }

          if (ddlPlan.ls != null) {
            try {
              List<ColumnStatsValue> planStat = getPlanStat(ddlPlan.ls);
              // With no partition names the stats are table level. Otherwise the same column-stats
              // list is attached to a record for each partition name.
              if (partNames.isEmpty()) {
                extendedStats.setTblColumnStatsValue(planStat);
              } else {
                List<ColumnStatsRecord> ptColumnStats = Lists.newArrayList();
                for (String pt : partNames) {
                  ColumnStatsRecord cs = new ColumnStatsRecord();
                  ColumnStatsKey ptKey = new ColumnStatsKey();
                  ptKey.setObjectName(pt);
                  cs.setKey(ptKey);
                  cs.setValues(planStat);
                  ptColumnStats.add(cs);
                }
                extendedStats.setPtColumnStats(ptColumnStats);
              }

              statMode = (statMode == null) ? "embedded" : "mixed";
            } catch (Exception e) {
              logger.error(e.getMessage());
            }

            // Cleared once converted (or failed), so the raw logical stats JSON no longer travels
            // with the plan; its content now lives only in extendedStats.
            ddlPlan.ls = null;
          }

          if (statMode != null) {
            extendedStats.setMode(statMode);
            ddlPlan.extendedStats = ExtendedStatsUtil.toJsonString(extendedStats);
          }
        } catch (Exception e) {
          logger.logError(e.getMessage());
          ddlPlan.extendedStats = null;
        }
      }
    }
  }

  /**
   * The JSON maps a comma-separated column list to a byte value. Each entry becomes one
   * ColumnStatsValue; for example, key "a,b" gives cols [a, b]. The method returns null when the
   * JSON parses to null.
   */
  private List<ColumnStatsValue> getPlanStat(String logicalStatStr) {
    List<ColumnStatsValue> csValues = null;
    Map<String, byte[]> logicalStat = GsonUtils.fromJson(logicalStatStr);
    if (logicalStat != null) {
      csValues = Lists.newArrayList();
      for (Map.Entry<String, byte[]> ls : logicalStat.entrySet()) {
        ColumnStatsValue csValue = new ColumnStatsValue();
        csValue.setCols(Lists.newArrayList(ls.getKey().split(",")));
        csValue.setValue(ls.getValue());
        csValues.add(csValue);
      }
    }

    return csValues;
  }

  /**
   * Takes the first non-directory entry listed under freerideDir and renames it to
   * ".freeride_stat". The target is inside freerideDir for dynamic-partition plans and inside
   * sourceDir otherwise. For example, isDP false and sourceDir "/x/t" give "/x/t/.freeride_stat".
   * The caller catches any exception from here and logs it.
   */
  private String getFreerideStat(boolean isDP, String sourceDir, String freerideDir)
      throws IOException {
    FileSystem fileSystem = DependencyProvider.getDependencyFactory().getPanguFileSystem();

    FileStatus[] files = fileSystem.listStatus(new Path(freerideDir));
    Path freerideFile = null;
    if (files != null && files.length > 0) {
      for (FileStatus f : files) {
        if (!f.isDir()) {
          freerideFile = f.getPath();
          break;
        }
      }
    }

    String freerideStatPath = isDP ? freerideDir : sourceDir;
    // A missing trailing "/" is added so the file name is appended as a child, not glued onto the
    // last path segment.
    if (!freerideStatPath.endsWith("/")) {
      freerideStatPath = freerideStatPath + "/";
    }
    freerideStatPath = freerideStatPath + ".freeride_stat";

    // On a Pangu file system, a capability covering the parent directories of both the source
    // file's folder and the target is requested and installed before the rename runs.
    if (fileSystem instanceof PanguFileSystem) {
      Map<String, Integer> pl = new LinkedHashMap<>();
      pl.put(ShenshuClient.getParentDir(freerideFile.getParent().toString()), 3);
      pl.put(ShenshuClient.getParentDir(freerideStatPath), 3);
      GlobalDependencyFactory dependency = DependencyProvider.getDependencyFactory();
      String cap = dependency.getShenshuClient().getPanguPathsCapability(pl, OdpsCapabilityHelper.getExpreHours(),
          OdpsCapabilityHelper.generateSqlTaskReletiveId());
      ((PanguFileSystem) fileSystem).initCap(cap, true, null);
    }
    fileSystem.rename(freerideFile, new Path(freerideStatPath));

    return freerideStatPath;
  }


  @Override
  public Void visit(DdlAction action, SqlActionExecutorContext ctx) {
    if (needProcess(action, ctx)) {
      logger.logInfo("Process DdlAction");
      ContextHelper.setSubStatusToNativeSqlTask(Context.getInstance(), 1260L);
      if (action.getStatus() != JobPlan.SqlActionStates.DDL_READY_TO_SUBMIT) {
        ScratchDirManager scratchDirManager = new ScratchDirManager(Context.getInstance().getScratchDir(), action.getPlanId());
        try {
          // The job's jobstats.json sits in the plan's scratch job directory, under the Fuxi job
          // name derived from the plan id. If the file is missing, only a warning is logged and no
          // stats are attached.
          String jobStatsPath = scratchDirManager.getPlanScratchJobTmpDir(FuxiAction.getJobName(action.getPlanId())) + "/" + "jobstats.json";

          if (new File(jobStatsPath).exists()) {
            String jsonSummary = IOUtil.readFullText(jobStatsPath);
            generateDDLPlanStats(action.getDdlPlans(), JsonHelper.create().fromJson(jsonSummary, OdpsJobSummary.class), ctx);

          } else {
            logger.logWarning("No job stats file in: " + jobStatsPath);
          }
        } catch (Exception e) {
          logger.logWarning(Context.getInstance().getInstanceId() + " generate DDLPlanStat failed " +
              OdpsSqlTaskException.getStackTraceString(e));
        }
        action.setStatus(JobPlan.SqlActionStates.DDL_READY_TO_SUBMIT);
        persistFailoverInfo();
      }
      doExecuteDdlPlan(action);
    }

    return super.visit(action, ctx);
  }

  /**
   * Used by both DdlAction and AnalyzePersistAction. Each plan is serialized to JSON separately
   * and sent in one executeDDLPlan call. Error code 100 gives SUCCESS with an empty result; any
   * other code gives FAILED with the service's message as the result. Both outcomes are saved.
   */
  private void doExecuteDdlPlan(DdlAction action) {
    logger.logInfo(Context.getInstance().getInstanceId() + " DDLPlans " +
        JsonHelper.create().toJson(action.getDdlPlans()));
    MetaDataClient.DDLResult result = Context.getInstance().getDependencyFactory().getMetaDataClient()
        .executeDDLPlan(action.getTaskId(), action.getUser(), action.getProject(),
            action.getDdlPlans().stream()
                .map((
                    m) -> {
                  // Clears the operator list in place on the action's own plan objects, so it is
                  // not serialized and is gone afterwards.
                  m.relatedPotOp = null;
                  return JsonHelper.create().toJson(m);
                })
                .collect(Collectors.toList()));
    if (result.errorCode == 100) {
      action.setStatus(JobPlan.SqlActionStates.SUCCESS);
      action.result = "";
      action.queryStatus = QueryResult.EQueryStatus.QUERY_SUCCESS;
    } else {
      action.result = result.errorMsg;
      action.queryStatus = QueryResult.EQueryStatus.QUERY_FAIL;
      action.setStatus(JobPlan.SqlActionStates.FAILED);
    }

    persistFailoverInfo();
  }

  @Override
  public Void visit(MergeAction action, SqlActionExecutorContext ctx) {
    if (needProcess(action, ctx)) {
      Context context = Context.getInstance();
      JobMaster jm = context.getDependencyFactory().getJobMaster();
      Jobs jobs = context.getJobs();

      switch (action.getStatus()) {
        case ACTION_INIT:
          logger.logInfo("MergeAction ACTION_INIT");
          // Project COMMON settings are put in first and the task's final settings after them, so
          // a key present in both takes the final-settings value. A local run has no project meta
          // and uses only the final settings.
          action.settings = new HashMap<>();
          ProjectExtendedMeta projectExtendedMeta = context.isLocalRun() ? null : ProjectMetaUtil.getProjectExtendedMeta(context.getSettingsManager().getCurrentProject());
          Map<String, String> commonSettings = context.isLocalRun() ? null: projectExtendedMeta.getSetting("COMMON");
          if (commonSettings != null) {
            action.settings.putAll(commonSettings);
          }
          action.settings.putAll(context.getSettingsManager().getFinalSettings());

          CFile.MergePlan plan = DependencyProvider.getDependencyFactory().getCFile().generateMergePlan(action);
          action.plan = plan;

          // An empty merge plan means there is nothing to merge: the action succeeds at once,
          // without a job or a failover save.
          if (StringUtil.isNullOrEmpty(plan.mergePlan)) {
            action.setStatus(JobPlan.SqlActionStates.SUCCESS);
            return null;
          }

          // Permissions are keyed by path, so a path that is both a source and an output appears
          // once.
          Map<String, Integer> pl = new HashMap<>();
          for (String path : action.panguPaths) {
            pl.put(path, 3);
          }
          for (String path : action.outputPaths) {
            pl.put(path, 3);
          }

          jm.prepareDistributedCache(plan.mergePlan, action.jobName, action.getPlanId(), true);

          String accessName;
          // A submission error is swallowed and treated like an empty access name below. The merge
          // is then skipped with SUCCESS instead of failing the query.
          try {
            accessName = jm.submitJob(plan.mergePlan,
                    FuxiAction.generateJobSuffix(action.getPlanId(), action.jobName),
                    JsonHelper.create().toJson(pl), "");
          }catch(Exception e){
            logger.warning("MergeJob", "SubmitFailed");
            accessName = null;
          }

          if (accessName != null && accessName.length() > 0) {
            logger.logInfo("MergeJob submitted, accessName is %s", accessName);
            action.accessName = accessName;
            action.startTime = System.currentTimeMillis();
            action.setStatus(JobPlan.SqlActionStates.JOB_REGISTERED);

            // The job is registered both in Context's Jobs, which is polled by access name below,
            // and with the native connector.
            Job jobInfo = new Job(accessName, action.jobName, String.valueOf(action.getPlanId()),
                context.getScratchDir(), ctx.settings, ctx.query, null);
            jobs.addJob(jobInfo);
            context.getDependencyFactory().getSqlTaskNativeConnector(context.getTaskPtr()).addJobInfo(jobInfo);
          } else {
            logger.warning("MergeJob", "Invalid AccessName");
            action.setStatus(JobPlan.SqlActionStates.SUCCESS);
          }
          persistFailoverInfo();
          break;
        case JOB_REGISTERED:
          // The status is refreshed before the finished check, so each visit sees the job's latest
          // state.
          jobs.refreshJobsStatus(logger);
          if (jobs.get(action.accessName).isFinished()) {
            ErrorMessageCollector collector = new ErrorMessageCollector();
            String jobStatusPath = null;
            // Failures while dumping or walking the job status are only logged. jobStatusPath may
            // then still be null when the error message is read below.
            try {
              try (SqlTaskUtil stu = context.getDependencyFactory().getSqlTaskUtil(context.getScratchDir(), context.getTaskId(), String.valueOf(action.getPlanId()))) {
                ScratchDirManager scratchDirManager = new ScratchDirManager(context.getScratchDir(), String.valueOf(action.getPlanId()));

                jm.getJobDetailStatusAndDump(action.accessName, true, false, scratchDirManager.getJobStatusPath(action.jobName));
                JobSummaryCollector jobSummaryCollector = new JobSummaryCollector(scratchDirManager.getPlanScratchJobTmpDir(action.jobName));
                jobStatusPath = scratchDirManager.getJobStatusPath(action.jobName);
                try (JobStatusWalker walker = new JobStatusWalker(new FileReader(jobStatusPath))) {
                  walker.addListener(collector);
                  walker.addListener(jobSummaryCollector);
                  walker.walk();
                }
                stu.genJobSummary(action.jobName, jobSummaryCollector);
              }
            } catch (Exception e) {
              logger.info("exception", OdpsSqlTaskException.debugString(e));
            }

            Status status = jobs.get(action.accessName).status;
            logger.logInfo("FuxiAction is %s", status);
            // A terminated job applies the merge DDL plan. Only error code 104 fails the action;
            // 100, 105 and any other code end in SUCCESS, with 105 and unknown codes logged as
            // warnings.
            if (status == Status.TERMINATED) {
              MetaDataClient.DDLResult result = context.getDependencyFactory().getMetaDataClient()
                  .executeDDLPlan(action.queryId + "_" + action.jobName, action.user, action.project,
                  Collections.singletonList(action.plan.mergeDDLPlan));
              if (result.errorCode == 105) {
                logger.logWarning("DDLTask initialize failed during merge : %s", result.errorMsg);
                action.setStatus(JobPlan.SqlActionStates.SUCCESS);
              } else if (result.errorCode == 104) {
                action.setStatus(JobPlan.SqlActionStates.FAILED);
                action.result = "ODPS-0151061: DDLTask execute failed and unrecoverable during merging small files.";
                logger.logError("DDLTask execute failed during merge. : %s", result.errorMsg);
              } else if (result.errorCode == 100) {
                action.setStatus(JobPlan.SqlActionStates.SUCCESS);
              } else {
                action.setStatus(JobPlan.SqlActionStates.SUCCESS);
                logger.logWarning("DDLTask execute failed during merge, merge ignored. : %s", result.errorMsg);
              }
            } else {
              // A failed merge job records its error message but still ends in SUCCESS. The
              // finally block sets the status and saves it even if reading the error file throws.
              try (SqlTaskUtil ignored = context.getDependencyFactory().getSqlTaskUtil(context.getScratchDir(), context.getTaskId(), String.valueOf(action.getPlanId()))) {
                SimpleJobStatus.FuxiJobErrorMessage fuxiErrorMsg = null;
                fuxiErrorMsg = SimpleJobStatus.getJobMasterErrorMessageFromFile(collector, jobStatusPath, logger);
                action.result = fuxiErrorMsg.finalErrorMsg;
                logger.logError("Job is failed " + action.result);
              } finally {
                action.setStatus(JobPlan.SqlActionStates.SUCCESS);
                persistFailoverInfo();
              }
            }
            persistFailoverInfo();
          } else {
            // The timeout is in seconds and is compared with elapsed milliseconds. For example, a
            // timeout of 60 triggers once more than 60000 ms have passed since submission. A value
            // of 0 or less disables it. A timeout marks the action SUCCESS with a message; nothing
            // here stops the job.
            if (action.waitForJobMasterTimeout > 0) {
              long current = System.currentTimeMillis();
              long elapseTime = current - action.startTime;
              if (elapseTime > action.waitForJobMasterTimeout * 1000) {
                action.setStatus(JobPlan.SqlActionStates.SUCCESS);
                String errorMsg = "Merge task timeout " + action.accessName + " Actual execution time " + elapseTime;
                action.result = errorMsg;
                logger.logWarning(errorMsg);
              }
            }

            try {
              Thread.sleep(POLL_TIME);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
          break;
        default:
          break;
      }
      return null;
    }

    return super.visit(action, ctx);
  }

  @Override
  public Void visit(FuxiAction action, SqlActionExecutorContext executorContext) {
    if (!needProcess(action, executorContext)) {
      return super.visit(action, executorContext);
    }

    Context context = Context.getInstance();
    JobMaster jm = context.getDependencyFactory().getJobMaster();
    CostInfoDriver costInfoDriver = context.getSqlTaskContext().costInfoDriver;

    if (action.getStatus() == JobPlan.SqlActionStates.ACTION_INIT) {
      logger.logInfo("visit(FuxiAction) before submitJob");
      submitJob(action, jm, executorContext);
      logger.logInfo("visit(FuxiAction) after submitJob");

      ContextHelper.setSubStatusToNativeSqlTask(context, 1250L);
      // The input-size estimate is timed under "PotEstimateInputSize" and runs only when a cost
      // driver is present.
      if (costInfoDriver != null) {
        ThreadLocalStopWatch.runWithWatch(
            () -> costInfoDriver.getPotEstimateInputSize(action.pot,
                context.getOdps(),
                logger),
            "PotEstimateInputSize",
            context);
      }
    } else if (action.getStatus() == JobPlan.SqlActionStates.JOB_REGISTERED) {
      ContextHelper.setSubStatusToNativeSqlTask(context, 1250L);
      Jobs jobs = context.getJobs();
      jobs.refreshJobsStatus(logger);
      if (jobs.get(action.accessName).isFinished()) {
        // Stops the "RunFuxiJob" watch that submitJob started for this plan id.
        action.setJobEndTime();
        ThreadLocalStopWatch.stop("RunFuxiJob" + action.getPlanId(), context);
        // True for any service mode other than "off" or "only", including null, which
        // getServiceModeSettingFromJobInfo returns when job info has no service_mode.
        boolean isServiceModeWithRerun = !"off".equals(action.serviceMode) &&
                !"only".equals(action.serviceMode);
        Status status = jobs.get(action.accessName).status;
        // A cancelled service-mode job asks for a rerun at once, before any status or metering is
        // collected.
        if (status == Status.CANCELLED && isServiceModeWithRerun) {
          action.result = "Job is cancelled " + action.accessName;
          throw new OdpsNeedRerunForServiceModeException(action.result);
        }

        ErrorMessageCollector collector = new ErrorMessageCollector();
        ScratchDirManager scratchDirManager = new ScratchDirManager(context.getScratchDir(),
            String.valueOf(action.getPlanId()));
        String statusFilePath = scratchDirManager.getJobStatusPath(action.mJobName);
        try (SqlTaskUtil stu = context.getDependencyFactory().getSqlTaskUtil(
            context.getScratchDir(), context.getTaskId(), String.valueOf(action.getPlanId()))) {
          boolean gotJobStatus = false;
          try {
            // A simple status is requested unless odps.sql.collect.real.cu is exactly "true".
            boolean isSimpleStatus = !Objects.equals("true",
                context.getSettingsManager().get("odps.sql.collect.real.cu"));
            // Retried through FunctionUtils.retry. If it still throws, gotJobStatus stays false
            // and the walk and job summary are skipped.
            FunctionUtils.retry(() -> jm.getJobDetailStatusAndDump(
                action.accessName, isSimpleStatus, false, statusFilePath), 3, 3000, logger);
            gotJobStatus = true;
          } catch (Exception ignore) {
            logger.logWarning("Failed in getJobDetailStatusAndDump");
          }
          logger.logInfo("visit(FuxiAction) after getJobDetailStatusAndDump");
          JobSummaryCollector jobSummaryCollector = new JobSummaryCollector(
              scratchDirManager.getPlanScratchJobTmpDir(action.mJobName));
          logger.logInfo("visit(FuxiAction) after jobSummaryCollector ctor");
          MeteringCollector meteringCollector = new MeteringCollector();

          OdpsJobSummary odpsJobSummary = null;
          if (gotJobStatus) {
            // One pass over the status file feeds the error collector, the summary collector and
            // the metering collector. A missing file is rethrown unchecked and handled by the
            // outer catch.
            try (JobStatusWalker walker = new JobStatusWalker(new FileReader(statusFilePath))) {
              walker.addListener(collector);
              walker.addListener(jobSummaryCollector);
              walker.addListener(meteringCollector);
              walker.walk();
            } catch (FileNotFoundException e) {
              throw new RuntimeException(e);
            }
            logger.logInfo("visit(FuxiAction) after walker.walk()");
            odpsJobSummary = stu.genJobSummary(action.mJobName, jobSummaryCollector);
          }
          // cache
          if (status == Status.TERMINATED) {
            // Cache info and metering are processed only for terminated jobs. odpsJobSummary is
            // null here if the status could not be fetched.
            stu.processCacheInfo(action.mJobName, action.accessName, jobSummaryCollector.getOutputMemFiles());
            logger.logInfo("visit(FuxiAction) after processCacheInfo");
            CostInfoDriver.doMeteringForFuxiJob(action, meteringCollector, odpsJobSummary);
          }
        } catch (Exception e) {
          // The action stays JOB_REGISTERED. In service mode with rerun the error becomes a rerun
          // request; otherwise it is rethrown unchanged.
          logger.logWarning(OdpsSqlTaskException.debugString(e));
          if (isServiceModeWithRerun) {
            throw new OdpsNeedRerunForServiceModeException(e);
          }
          throw e;
        }

        if (status == Status.TERMINATED) {
          logger.logInfo("visit(FuxiAction) in terminated status");
          // Each output path is expected to end with "/", since "tmp/" is appended by string
          // concatenation; for example, "/a/b/" gives "/a/b/tmp/". A delete error is logged and
          // the loop goes on.
          for (String output : action.jobIO.outputPaths.values()) {
            String tmpPath = output + "tmp/";
            FileSystem fileSystem = DependencyProvider.getDependencyFactory().getPanguFileSystem();
            try {
              fileSystem.delete(new Path(tmpPath), true);
            } catch (IOException e) {
              logger.logError(OdpsSqlTaskException.debugString(e));
            }
          }
          deleteInvalidExternalTableOutputs(statusFilePath, action.jobIO.externalOutputs);
          action.setStatus(JobPlan.SqlActionStates.SUCCESS);
        } else {
          logger.logInfo("visit(FuxiAction) in not terminated");
          if (status == Status.CANCELLED) {
            action.result = "Job is cancelled " + action.accessName;
            action.setStatus(JobPlan.SqlActionStates.JOB_CANCELLED);
          } else {
            logger.logError("Job is failed " + action.accessName);
            // Builds the failure message from the collected error messages and the status file.
            SimpleJobStatus.FuxiJobErrorMessage fuxiErrorMsg = SimpleJobStatus.getJobMasterErrorMessageFromFile(collector, statusFilePath,
                logger);
            action.result = fuxiErrorMsg.finalErrorMsg;

            // When FuxiResultUtil handles the result and returns true, this visit returns without
            // setting FAILED or saving; the action's state is whatever that call left.
            boolean done = FuxiResultUtil.convertToSqlActionResult(action.result, action);
            if (done) {
              return null;
            }

            // The rerun message is the flag plus the 32 characters after it. For example, with the
            // flag at index 10, the substring covers index 10 up to 10 + 26 + 32 = 68, since the
            // flag is 26 characters long.
            int index = action.result.indexOf("[DATA_CACHE_PVC_FAIL_FLAG]");
            if (index >= 0) {
              logger.logError("Data cache missed. Will retry.");
              throw new OdpsNeedRerunForDataCacheException(action.result.substring(index,
                  index + "[DATA_CACHE_PVC_FAIL_FLAG]".length() + 32));
            }

            // 检查如果是 Circle 引入的任务失败，重跑
            if (RerunTools.isFailedForCircleInOneTask(action.result)) {
              // The rerun checks run in this order: data cache, circle, retryable service-mode
              // error, auto map join, data override. The first match throws; if none matches, the
              // action is marked FAILED.
              throw new OdpsNeedRerunForServiceModeException(
                      "[OPTIMIIZER_RERUN_FOR_CIRCLE]" + action.result);
            }
            // reRun for service mode
            if (isServiceModeWithRerun && fuxiErrorMsg.isRuntimeRetryableError) {
              throw new OdpsNeedRerunForServiceModeException(action.result);
            }

            // The auto-map-join rerun is tried only when this settings key is absent, a small
            // table exceeded its limit, and auto map join was applied to this action.
            if (context.getSettingsManager().get("[OPTIMIIZER_RERUN_FOR_CIRCLE]APPLYED") == null &&
                RerunTools.isFailedForSmallTableExceed(action.result) && action.isAutoMapJoinApplied) {
              throw new OdpsNeedRerunForAutoMapJoin(
                      "[OPTIMIZER_FAIL_FLAG] small table exceeds when auto map join applied, original error message: "
                      + action.result);
            }

            if (RerunTools.isFailedForDataOverride(action.result)) {
              throw new OdpsNeedRerunForDataOverride(action.result);
            }

            action.setStatus(JobPlan.SqlActionStates.FAILED);
          }
        }
        persistFailoverInfo();
      } else {
        try {
          // The job is still running: sleep POLL_TIME and return, leaving JOB_REGISTERED so the
          // next visit polls again.
          Thread.sleep(POLL_TIME);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }

    return null;
  }

  /**
   * Returns "off" when there is no job info or the session has no CG service master. Otherwise it
   * returns job info's service_mode, or null when that key is absent.
   */
  private String getServiceModeSettingFromJobInfo(String jobInfo) {
    if (jobInfo == null || jobInfo.isEmpty()) {
      return "off";
    }

    String sessionId = Context.getInstance().getSettingsManager().getSessionId();
    String cgServiceMaster = Context.getInstance().getDependencyFactory()
        .getSessionManager().getSession(sessionId).getCGServiceMaster();
    if (cgServiceMaster == null || cgServiceMaster.isEmpty()) {
      return "off";
    }

    JsonObject jobInfoJson = new JsonParser().parse(jobInfo).getAsJsonObject();
    if (jobInfoJson.has("service_mode")) {
      return jobInfoJson.get("service_mode").getAsString();
    }
    return null;
  }

  /**
   * Submits the Fuxi job and moves the action from ACTION_INIT to JOB_REGISTERED or FAILED. Errors
   * become service-mode rerun requests unless the mode is "off" or "only".
   */
  protected void submitJob(FuxiAction action, JobMaster jm, SqlActionExecutorContext ctx) {
    logger.logInfo("visit(FuxiAction) submitJob() starts");
    Context context = Context.getInstance();
    try (SqlTaskUtil stu = context.getDependencyFactory().getSqlTaskUtil(context.getScratchDir(),
        context.getTaskId(), String.valueOf(action.getPlanId()))) {
      if (jm instanceof LocalRunJobMaster) {
        ((LocalRunJobMaster)jm).setFuxiAction(action);
      }

      // The returned configuration, after distributed-cache preparation, is what is submitted, not
      // action.jobConf.
      String finalJobConf = jm.prepareDistributedCache(action.jobConf, action.mJobName, action.getPlanId(), action.isPythonEnvNeeded);

      // Ends the plan-generation timing and starts the run timing that visit(FuxiAction) stops
      // when the job finishes.
      ThreadLocalStopWatch.stop("GenFuxiPlan" + action.getPlanId(), context);
      ThreadLocalStopWatch.start("RunFuxiJob" + action.getPlanId(), context);


      String jobSuffix = FuxiAction.generateJobSuffix(action.getPlanId(), action.mJobName);

      try {
        action.jobInfo = stu.readJobInfo(action.mJobName);
      } catch (IOException e) {
        throw new OdpsSqlTaskException(e);
      }
      action.serviceMode = context.isLocalRun() ? "off" : getServiceModeSettingFromJobInfo(action.jobInfo);
      boolean runInServiceMode = SettingsManager.isRunInServiceMode(action.serviceMode);
      // Settings asked for service mode, but the job info would submit an offline job, so a rerun
      // is requested before anything is submitted.
      if (!runInServiceMode) {
        String serviceModeInSettings = context.getSettingsManager().getValueByKey("odps.service.mode");
        if (SettingsManager.isRunInServiceMode(serviceModeInSettings)) {
          throw new OdpsNeedRerunForServiceModeException(String.format(
                  "%s ; RunServiceMode in Setting: %s, actual submits OfflineJob: %s",
                  context.getInstanceId(), serviceModeInSettings, action.serviceMode));
        }
      }

      String sessionId = Context.getInstance().getSettingsManager().getSessionId();
      // The controller name is the session's CG service master only in service mode; otherwise it
      // is empty.
      String controllername = runInServiceMode ? context.getDependencyFactory()
          .getSessionManager().getSession(sessionId).getCGServiceMaster() : "";
      String accessName;

      try {
        // The threshold check sits inside the try, so exceeding it is also turned into a rerun
        // request in service mode with rerun.
        checkInstanceCountThreshold(action.jobInfo, runInServiceMode);
        String pl = addAdditionalPL(action, stu.getJobPanguPermissions(
            action.mJobName, action.mNuwaAddr));
        accessName = jm.submitJob(finalJobConf, jobSuffix,
                pl, controllername);
        action.setJobStartTime();
      } catch (Exception t) {
        if (!"off".equals(action.serviceMode) && !"only".equals(action.serviceMode)) {
          throw new OdpsNeedRerunForServiceModeException(t);
        }
        throw t;
      }

      if (accessName != null && !accessName.isEmpty()) {
        logger.logInfo("Job submitted, accessName is %s", accessName);
        action.accessName = accessName;
        // The native connector gets the job with the Base64 plan, or "" when there is none. Jobs
        // gets a copy without the plan, and the context plan is then cleared, so the plan bytes
        // are handed over only once.
        Job job = new Job(accessName, action.mJobName, String.valueOf(action.getPlanId()),
            context.getScratchDir(), ctx.settings, ctx.query,
                context.getJobPlan() != null ? Base64.getEncoder().encodeToString(context.getJobPlan()) : "");
        context.getDependencyFactory().getSqlTaskNativeConnector(context.getTaskPtr()).addJobInfo(job);
        context.getJobs().addJob(job.createCopyWithoutPlan());
        context.setJobPlan(null);

        // The new status is saved before the Odps handle is closed for the final job.
        action.setStatus(JobPlan.SqlActionStates.JOB_REGISTERED);
        persistFailoverInfo();
        if (isFinalJob) {
          context.closeOdps();
          context.setJobPlan(null);
        }

        ProfileDirManager profileDirManager = new ProfileDirManager(ctx.profileDirFiles);
        profileDirManager.saveJobInfo(action.getPlanId(), action.jobInfo);

      } else {
        logger.logInfo("Job submitting failed");
        // An empty access name asks for a rerun in service mode with rerun; otherwise the action
        // is marked FAILED without a failover save.
        if (!"off".equals(action.serviceMode) &&
                !"only".equals(action.serviceMode)) {
          throw new OdpsNeedRerunForServiceModeException("Job submitting failed");
        }
        action.setStatus(JobPlan.SqlActionStates.FAILED);
      }
    }
  }

  /**
   * Adds volume locations to the JSON permission map from the job. Input locations go in under
   * their parent directory with value 1, and output temp locations with value 3. A later put
   * replaces an earlier one for the same directory. With no volume info at all, pl is returned as
   * given.
   */
  private String addAdditionalPL(FuxiAction action, String pl) {
    if (action.inVolumeInfo == null && action.outVolumeInfo == null) {
      return pl;
    }

    Map<String, Integer> mPl = new LinkedHashMap<>();
    if (pl != null && !pl.isEmpty()) {
      mPl = JsonHelper.create().fromJson(pl, new TypeToken<LinkedHashMap<String, Integer>>() {}.getType());
    }

    if (action.inVolumeInfo != null) {
      for (VolumeInfo.VolumeInputInfo inputInfo : action.inVolumeInfo) {
        if (inputInfo.getmLocation() != null && !inputInfo.getmLocation().isEmpty()) {
          mPl.put(ShenshuClient.getParentDir(inputInfo.getmLocation()), 1);
        }
      }
    }

    if (action.outVolumeInfo != null) {
      for (VolumeInfo.VolumeOutputInfo outputInfo : action.outVolumeInfo) {
        if (outputInfo.getmTempLocation() != null && !outputInfo.getmTempLocation().isEmpty()) {
          mPl.put(ShenshuClient.getParentDir(outputInfo.getmTempLocation()), 3);
        }
      }
    }

    return JsonHelper.create().toJson(mPl);
  }

  /**
   * Reads the service-mode or Fuxi limit, depending on the mode. The check is skipped when the
   * setting is absent or empty, when job info has no instance_count, or when the limit is 0 or
   * less. For example, a limit of 1000 and an instance_count of 1200 throw ODPS-0130151.
   */
  private void checkInstanceCountThreshold(final String jobInfo, boolean isServiceMode) {
    String maxInstanceCountStr = Context.getInstance().getSettingsManager().get(isServiceMode ?
            "odps.sql.service.mode.max.instance.count" : "odps.sql.fuxi.max.instance.count");
    if (maxInstanceCountStr == null || maxInstanceCountStr.isEmpty()) {
      return;
    }
    JobInfo jobInfo1 = JsonHelper.create().fromJson(jobInfo, JobInfo.class);
    if (jobInfo1.instance_count == null) {
      return;
    }

    int maxInstanceCount = Integer.parseInt(maxInstanceCountStr);
    if (maxInstanceCount > 0 && jobInfo1.instance_count > maxInstanceCount) {
      String msg = "ODPS-0130151: Too many instance count(" + jobInfo1.instance_count
          + "), exceeds threshold limit " + maxInstanceCount + ".";
      logger.logError(msg);
      throw new OdpsSqlTaskException(msg);
    }
  }


  /**
   * Does nothing when there are no external outputs; otherwise the metadata client checks them
   * against the job status file.
   */
  private void deleteInvalidExternalTableOutputs(String jobStatus, Map<String, List<String>> externalOutputs) {
    if (externalOutputs == null || externalOutputs.isEmpty()) {
      return;
    }

    MetaDataClient metaDataClient = Context.getInstance().getDependencyFactory().getMetaDataClient();
    metaDataClient.deleteInvalidExternalTableOutputs(jobStatus, externalOutputs);
  }

  @Override
  public Void visit(PlanAction action, SqlActionExecutorContext ctx) {
    if (needProcess(action, ctx)) {
      logger.logInfo("Process PlanAction");

      action.setStatus(JobPlan.SqlActionStates.SUCCESS);
      return null;
    }

    return super.visit(action, ctx);
  }

  @SuppressWarnings("deprecation")
  private void archive(JobPlanOperation.SelectDesc selectDesc) {
    FileSystem panguFileSystem = DependencyProvider.getDependencyFactory().getPanguFileSystem();

    if (Context.getInstance().isSqlRtMode()) {
      return;
    }

    if (selectDesc.archiveLocation == null) {
      return;
    }

    try {
      Path srcPath = new Path(selectDesc.location);
      Path destPath = new Path(selectDesc.archiveLocation);

      if (panguFileSystem.exists(srcPath)) {
        panguFileSystem.rename(srcPath, destPath);
      }

      if (panguFileSystem.exists(destPath)) {
        selectDesc.location = selectDesc.archiveLocation;
      }

      logger.info("Remove archive location", selectDesc.archiveLocation);
      selectDesc.archiveLocation = null;
    } catch (Exception e) {
      logger.info("WARNING", OdpsSqlTaskException.debugString(e));
      throw new OdpsSqlTaskException(e);
    }
  }

  @Override
  public Void visit(SelectAction action, SqlActionExecutorContext ctx) {
    if (needProcess(action, ctx)) {
      logger.logInfo("Process SelectAction");

      try {
        archive(action.selectDesc);

        action.result = JsonHelper.create().toJson(action.selectDesc);
        action.queryStatus = QueryResult.EQueryStatus.QUERY_SELECT;
        action.setStatus(JobPlan.SqlActionStates.SUCCESS);
      } catch (Exception e) {
        action.result = e.getMessage();
        action.queryStatus = QueryResult.EQueryStatus.QUERY_FAIL;
        action.setStatus(JobPlan.SqlActionStates.FAILED);
      }

      persistFailoverInfo();
      return null;
    }

    return super.visit(action, ctx);
  }

  @Override
  public Void visit(PureDdlAction action, SqlActionExecutorContext ctx) {
    if (needProcess(action, ctx)) {
      Context context = Context.getInstance();

      MetaDataClient.DDLResult ddlResult = context.getDependencyFactory()
          .getMetaDataClient().executeDDL(new MetaDataClient.DDLRequest(action.ddlTask,
              context.getInstanceId(), action.getPlanId(), context.getTaskId(),
              context.getUser(), context.getProjectName(),
              action.sqlTaskRequest.operationType.toString(),
              action.sqlTaskRequest.query));
      logger.logInfo("Done execute : " + action.ddlTask.toString());
      if (ddlResult.errorCode != 0) {
        throw new OdpsSqlTaskException(ddlResult.errorCode + ":" + ddlResult.errorMsg);
      }

      plan.root.result = ddlResult.result;
      plan.root.queryStatus = QueryResult.EQueryStatus.QUERY_DESC_VARIABLE;
      action.setStatus(JobPlan.SqlActionStates.SUCCESS);
      return null;
    }

    return super.visit(action, ctx);
  }

  /**
   * Wraps one column's metadata in a single-entry map for the map overload.
   */
  private void updateStatistics(String project, String table, String partSpec, String col,
      ColumnMetaData meta) {
    updateStatistics(project, table, partSpec, ImmutableMap.of(col, meta));
  }

  @SuppressWarnings("deprecation")
  private void updateStatistics(String project, String table, String partSpec,
      Map<String, ColumnMetaData> meta) {
    Table t = Context.getInstance().getOdps().getProjects().get(project).getTables().get(table);
    if (partSpec == null || partSpec.isEmpty()) {
      t.getMetaData().updateColumnMetaDatas(meta);
    } else if (!Context.getInstance().isLocalRun()){
      t.getPartition(new PartitionSpec(partSpec)).getMetaData().updateColumnMetaDatas(meta);
    }
  }

  @Override
  public Void visit(FreeRideStatsAction action, SqlActionExecutorContext ctx) {
    // The first child is read before needProcess, because needProcess removes succeeded children
    // and would leave the list empty.
    SqlAction selectChild = action.getChildren().isEmpty() ? null : action.getChildren().get(0);
    if (needProcess(action, ctx)) {
      logger.logInfo("Process FreeRideStatsAction");

      try {
        SqlAction subAction = selectChild;
        // The child's result is the SelectDesc JSON that visit(SelectAction) stores, which is used
        // here to fetch the freeride rows.
        JobPlanOperation.SelectDesc selectDescs = JsonHelper.create().fromJson(subAction.result, JobPlanOperation.SelectDesc.class);
        JsonArray jsonArray = DependencyProvider.getDependencyFactory().getCFile().fetchSelectDescResult(selectDescs, true);
        logger.logInfo("FreeRide result :" + JsonHelper.create().toJson(jsonArray));
        for (JsonElement element: jsonArray) {
          JsonArray row = element.getAsJsonArray();
          // Each row holds project, table, partition spec (JSON null becomes ""), column and stats
          // JSON. A row with null stats is skipped.
          if (row.size() != 5) {
            throw new OdpsSqlTaskException("Unexpected field number of freeride result, "
                + "expect 5 but was " + row.size());
          }
          String projectName = row.get(0).getAsString();
          String tableName = row.get(1).getAsString();
          JsonElement partJson = row.get(2);
          String partSpec = partJson.isJsonNull() ? "" : partJson.getAsString();
          String colName = row.get(3).getAsString();
          if (row.get(4).isJsonNull()) {
            continue;
          }
          String stats = row.get(4).getAsString();
          ColumnMetaData cm = JsonUtils.fromJson(stats, new TypeToken<ColumnMetaData>(){}.getType());
          updateStatistics(projectName, tableName, partSpec, colName, cm);
        }
      } catch (Exception t) {
        // Any failure, including a missing child, is only logged; the action still ends in SUCCESS
        // below, so statistics errors never fail the query.
        logger.logWarning("Freeride failed to update statistic, Exception: " + OdpsSqlTaskException.getStackTraceString(t));
      }

      action.setStatus(JobPlan.SqlActionStates.SUCCESS);
      return null;
    }

    return super.visit(action, ctx);
  }

  @Override
  public Void visit(AnalyzePersistAction action, SqlActionExecutorContext ctx) {
    if (needProcess(action, ctx)) {
      PotProtoHelper.DDLPlan ddlPlan = new PotProtoHelper.DDLPlan();
      ddlPlan.type = "ANALYZE";
      ExtendedStats extendedStats = action.getExtendedStats();
      FileSystem fileSystem = DependencyProvider.getDependencyFactory().getPanguFileSystem();
      String freerideDir = extendedStats.statsMetaFilePath;
      FileStatus[] files;
      try {
        files = fileSystem.listStatus(new Path(freerideDir));
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      Path freerideFile = null;
      if (files != null && files.length > 0) {
        for (FileStatus f : files) {
          if (!f.isDir()) {
            freerideFile = f.getPath();
            break;
          }
        }
      }

      if (freerideFile != null) {
        extendedStats.setStatsMetaFilePath(freerideFile.toString());
      }
      ddlPlan.extendedStats = ExtendedStatsUtil.toJsonString(extendedStats);
      action.setDdlPlans(Collections.singletonList(ddlPlan));
      doExecuteDdlPlan(action);
    }

    return super.visit(action, ctx);
  }

  /**
   * Mutates the children list: succeeded children are removed, so the node counts as a leaf once
   * all children succeed. A failed or pending child keeps it from being processed.
   */
  private boolean isLeafAction(SqlAction action) {
    if (action.getChildren().size() == 0) {
      return true;
    }

    action.getChildren().removeIf(sqlAction -> sqlAction.getStatus() == JobPlan.SqlActionStates.SUCCESS);
    return action.getChildren().isEmpty();
  }

  /**
   * The context argument is not consulted. SUCCESS and FAILED are final; every other status,
   * including JOB_REGISTERED and DDL_READY_TO_SUBMIT, is processed again once the node is a leaf.
   */
  private boolean needProcess(SqlAction action, SqlActionExecutorContext ctx) {

    if (isActionFinished(action)) {
      return false;
    }

    return isLeafAction(action);
  }

  private boolean isActionFinished(SqlAction action) {
    return action.getStatus() == JobPlan.SqlActionStates.SUCCESS ||
        action.getStatus() == JobPlan.SqlActionStates.FAILED;
  }

  /**
   * Builds a job configuration with DescGenerator only when odps.sql.jobconf.odps2 is "true";
   * otherwise it returns null. If odps.sql.jobconf.odps2.enforce is "true", any failure is
   * rethrown wrapped. If not, a session error rethrows e.getInstance(), a DAG2 error is rethrown
   * as is, and any other error is logged and null is returned.
   */
  public static SqlTaskUtil.JobJsonResponse genJobConfBySqltask2(
      Pot.ExecutionPlan pot, byte[] pb,
      int planId, String fuxiJobName, String nuwaAddr, Logger logger) {
    SqlTaskUtil.JobJsonResponse resp = null;
    Context context = Context.getInstance();

    try {
      Map<String, String> settings = context.getSettingsManager().getRuntimeSettings();
      // Boolean.valueOf ignores case, so "TRUE" also enables this; any other text, or an absent
      // key, disables it.
      boolean useNew = Boolean.valueOf(settings.getOrDefault("odps.sql.jobconf.odps2", "false"));

      if (useNew) {
        logger.info("JobConf2", "Enable");
        ScratchDirManager scratchDirManager = new ScratchDirManager(context.getScratchDir(), planId);
        DescGenerator dg = new DescGenerator(scratchDirManager, fuxiJobName, nuwaAddr, planId, settings);
        resp = dg.run(pot);
        logger.info("JobConf2", "Success");
      }
    } catch (OdpsSessionException e) {
      logger.warning("JobConf2", "Failed", "Session", OdpsSqlTaskException.debugString(e));
      if (Boolean.valueOf(context.getSettingsManager().getRuntimeSettings().
          getOrDefault("odps.sql.jobconf.odps2.enforce", "false"))) {
        throw new RuntimeException(e);
      } else {
        throw e.getInstance();
      }
    } catch (OdpsDag2Exception e) {
      logger.warning("JobConf2", "Failed", "DAG2", OdpsSqlTaskException.debugString(e));
      if (Boolean.valueOf(context.getSettingsManager().getRuntimeSettings().
          getOrDefault("odps.sql.jobconf.odps2.enforce", "false"))) {
        throw new RuntimeException(e);
      }else {
        throw e;
      }
    } catch (Exception e) {
      logger.warning("JobConf2", "Failed", "Stack", OdpsSqlTaskException.debugString(e));
      if (Boolean.valueOf(context.getSettingsManager().getRuntimeSettings().
          getOrDefault("odps.sql.jobconf.odps2.enforce", "false"))) {
        throw new RuntimeException(e);
      }
    }

    return resp;
  }

  /**
   * Reads using_dag2 from the JSON, converting its string form with Boolean.valueOf. The result is
   * false when the key is absent.
   */
  private boolean isDag2Job(String str) {
    Map<String, Object> info = new Gson().fromJson(str, new TypeToken<Map<String, Object>>(){}.getType());
    if (info.containsKey("using_dag2")) {
      return Boolean.valueOf(info.get("using_dag2").toString());
    } else {
      return false;
    }
  }
}
