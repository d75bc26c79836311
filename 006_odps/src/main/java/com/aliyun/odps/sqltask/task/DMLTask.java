/*
 * Runs a DML query that submits jobs. handleInternal first prepares, in order: major-version
 * check, scratch dir, task info dump and HBO setting merge. It then tries to resume from saved
 * failover info, and only when that returns false does it compile, record the plan detail and
 * generate and run the job plan. The public static helpers, loadFailoverInfo and mergeHBOSettings,
 * work on the given context or the Context singleton and can be used outside this class.
 */
package com.aliyun.odps.sqltask.task;

import com.aliyun.odps.compiler.OdpsDataTask;
import com.aliyun.odps.compiler.explain.StringUtil;
import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.OdpsNeedRerunForMajorVersionException;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.OdpsSqlTaskFallbackException;
import com.aliyun.odps.sqltask.SettingsManager;
import com.aliyun.odps.sqltask.TaskFailOverInfo;
import com.aliyun.odps.sqltask.ThreadLocalStopWatch;
import com.aliyun.odps.sqltask.contract.CompileResult;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.QueryResult;
import com.aliyun.odps.sqltask.contract.SqlTaskRequest;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.ShennongCounter;
import com.aliyun.odps.sqltask.job.Job;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.operation.ExecuteOperation;
import com.aliyun.odps.sqltask.operation.SerializeScanner;
import com.aliyun.odps.sqltask.operation.SqlActionPlan;
import com.aliyun.odps.sqltask.operation.action.SqlAction;
import com.aliyun.odps.sqltask.project.ProjectMetaUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.Objects;

public class DMLTask extends SqlTaskBase {

  @Override
  public boolean needSubmitJob() {
    return true;
  }

  @Override
  public void handleInternal(SqlTaskRequest request) {
    initCacheHeuristic();

    ThreadLocalStopWatch.runWithWatch(() -> prepare(request), "prepare", context);

    // A successful failover run has already executed the saved actions and set result, so
    // compiling is skipped.
    if (!tryRunFromFailover()) {
      ThreadLocalStopWatch.start("CompilerAndOpt", context);
      CompileResult plan = compile(request);
      // A null jobPlan skips detail processing and local-run saving, but processCompilerResult
      // still runs.
      if(plan.jobPlan != null) {
        helper.processDataTaskDetail(plan.detail, plan.hasUserCode);
        if (Context.getInstance().isLocalRun()) {
          LocalRunUtils.saveDataTask(Context.getInstance().getInstanceId(),
                  plan.jobPlan.plan2ByteArray());
          LocalRunUtils.saveGvFile(Context.getInstance().getInstanceId(), (OdpsDataTask)plan.jobPlan.getRoot());
        }
      }
      processCompilerResult(context, plan);
      ThreadLocalStopWatch.stop("CompilerAndOpt", context);

      ThreadLocalStopWatch.runWithWatch(() -> genFuxiPlan(plan), "genFuxiPlanAndRun", context);
    }
  }

  /**
   * Looks up a major-version HBO plan for the query. It returns silently when there is no plan, no
   * Config, no expected version, or on any error. It throws a rerun exception only when the
   * expected version differs from the package's current one, e.g. current "2" and expected "3".
   */
  private static void checkMajorVersionRerun(String sql, Logger logger) {
    String currentMajorVersion;
    String expectMajorVersion;
    try {
      String majorVersionPlan = HBOHelper.getHBOPlanFromOTS(sql, "odps.optimizer.hbo.plan.major.version", logger);
      HBOHelper.MajorVersionHBOPlan plan = JsonHelper.create().fromJson(majorVersionPlan, HBOHelper.MajorVersionHBOPlan.class);
      if (plan == null || plan.Config == null) {
        return;
      }
      logger.logInfo(Context.getInstance().getInstanceId() + "HBO for MajorVerson found.");

      currentMajorVersion = DependencyProvider.getDependencyFactory().getGlobalFlag().
              getStringValue("odps_task_package_majorversion");
      expectMajorVersion = plan.Config.get("odps.task.major.version");

      if (expectMajorVersion == null || expectMajorVersion.isEmpty()) {
        return;
      }
    } catch (Exception e) {
      logger.logWarning(Context.getInstance().getInstanceId() + " checkMajorVersionRerun error " + OdpsSqlTaskException.debugString(e));
      return;
    }
    // The comparison sits outside the try, so the rerun exception is not swallowed by the catch
    // above. A null current version against a non-empty expected one also throws.
    if (!Objects.equals(currentMajorVersion, expectMajorVersion)) {
      throw new OdpsNeedRerunForMajorVersionException(currentMajorVersion, expectMajorVersion);
    }
  }

  private void prepare(SqlTaskRequest request) {
    // The version check runs first, so a rerun is raised before the scratch dir or task info is
    // created.
    checkMajorVersionRerun(request.query, logger);
    createScratchDir();
    dumpTaskInfoJson();
    mergeHBOSettings(request.query, logger);
  }

  /**
   * Returns null when there is no saved info or when the saved job is not final. The saved
   * sqlTaskContext is still restored into context in the second case.
   */
  public static TaskFailOverInfo loadFailoverInfo(Logger logger, Context context) {
    TaskFailOverInfo taskFailOverInfo = SerializeScanner.loadFailOverInfo(logger);
    if (taskFailOverInfo == null) {
      return null;
    }
    if (taskFailOverInfo.sqlTaskContext != null) {
      context.setSqlTaskContext(taskFailOverInfo.sqlTaskContext);
    }
    if (!taskFailOverInfo.isFinalJob) {
      logger.info("InSub query", " not supported in failover mode.");
      return null;
    }
    return taskFailOverInfo;
  }

  /**
   * Any failure returns false, so the caller falls back to a normal compile. A missing class logs
   * a warning; any other exception logs at info level.
   */
  private boolean tryRunFromFailover() {
    logger.logInfo("tryRunFromFailover.start");
    try {
      try {
        logger.info("Checking failover info.");
        TaskFailOverInfo taskFailOverInfo = loadFailoverInfo(logger, context);
        if (taskFailOverInfo == null) return false;
        SqlAction root = SerializeScanner.deserialize(taskFailOverInfo.actionsSerialization,
            taskFailOverInfo.sqlActionExecutorContext.profileDirFiles);
        // Each saved job is re-registered with the job master listener, the native connector and
        // the context's job list before the actions execute again.
        for (Job job : taskFailOverInfo.accessNames) {
          context.getDependencyFactory().getJobMaster().registerListener(job.accessName);
          context.getDependencyFactory().getSqlTaskNativeConnector(context.getTaskPtr())
              .addJobInfo(job);
          context.getJobs().addJob(job);
        }
        ExecuteOperation driver = new ExecuteOperation(
            Collections.singletonList(new SqlActionPlan(root,
                taskFailOverInfo.sqlActionExecutorContext)),
            true);
        driver.execute();
        driver.done();
        // On this path, result holds the outcome of the replayed actions.
        result = driver.getQueryResult();
        return true;
      } catch (ClassNotFoundException e) {
        logger.logWarning("Deserialize warning " + OdpsSqlTaskException.debugString(e));
        return false;
      }
    } catch (Exception t) {
      logger.logInfo("Load failover info failed : %s", OdpsSqlTaskException.debugString(t));
      return false;
    }
  }

  @Override
  public QueryResult getQueryResult() {
    return result;
  }

  @Override
  public String getTaskType() {
    return "DML";
  }

  /**
   * Merges an HBO plan into the settings. It is skipped in sql rt mode or when odps.optimizer.mode
   * is OFF, compared case-insensitively. A user-set plan wins. Otherwise the plan is fetched from
   * OTS unless auto plans are disabled with "true" in any case.
   */
  public static void mergeHBOSettings(String sql, Logger logger) {
    Context context = Context.getInstance();
    if (context.isSqlRtMode()) {
      logger.logInfo("Skip hbo optimization because sql rt mode doesn't need it");
      return;
    }
    SettingsManager settingsManager = context.getSettingsManager();
    boolean isHboShutDown = settingsManager.get("odps.optimizer.mode") != null
        && Objects.equals(ProjectMetaUtil.toUpperCaseString(
        settingsManager.get("odps.optimizer.mode")), "OFF");
    if (isHboShutDown) {
      logger.logInfo("Skip hbo optimization because hbo is shut down");
      return;
    }
    String planKey = "odps.optimizer.hbo.plan.v2";
    String hboPlan = "";
    boolean planSetByUser = false;
    String key = settingsManager.get(planKey);
    if (key != null && !key.isEmpty()) {
      hboPlan = key;
      planSetByUser = true;
      logger.logInfo("InstanceId:" + context.getInstanceId() + " Using user-specified hbo plan: " + hboPlan);
    } else {
      String disableAutoPlan = settingsManager.get("odps.optimizer.hbo.disable.auto.plan");
      boolean usingAutoPlan = true;
      if (disableAutoPlan != null && Objects.equals(StringUtil.toLowerCase(disableAutoPlan), "true")) {
        usingAutoPlan = false;
      }
      if (usingAutoPlan) {
        hboPlan = HBOHelper.getHBOPlanFromOTS(sql, planKey, logger);
      }
    }
    // Nothing is merged when no plan was found or fetched.
    if (hboPlan != null && !hboPlan.isEmpty()) {
      ShennongCounter shennongCounter =
          DependencyProvider.getDependencyFactory().getShennongCounter();
      // Counts one HBO plan use per non-empty plan, whatever its validity.
      shennongCounter.constQpsCounter(ShennongCounter.CounterName.SQLTASK_HBO_PLAN_QPS.name(), 1L);
      try {
        JsonObject hboPlanMap = new JsonParser().parse(hboPlan).getAsJsonObject();
        // An invalid plan only marks the expired setting and the expired counter; its settings are
        // not applied.
        if (!HBOHelper.isHBOPlanValid(hboPlanMap, settingsManager,logger)) {
          settingsManager.set("odps.optimizer.hbo.plan.expired", "true");
          logger.logInfo("Skip hbo optimization because hbo plan is expired");
          shennongCounter.constQpsCounter(ShennongCounter.CounterName.SQLTASK_HBO_EXPIRED_PLAN_QPS.name(), 1L);
        } else {
          // A user-set plan is already stored under planKey, so only a fetched plan is written
          // back.
          if (!planSetByUser) {
            settingsManager.set(planKey, hboPlan);
          }

          HBOHelper.getSettingFromHBOPlan(hboPlanMap, settingsManager,logger);
        }
        if (!settingsManager.isOdps2Mode()) {
          throw new OdpsSqlTaskFallbackException();
        }
      } catch (Exception e) {
        // Any exception in parsing or applying the plan is counted as an invalid plan and logged,
        // and the task continues.
        shennongCounter.constQpsCounter(
            ShennongCounter.CounterName.SQLTASK_HBO_INVALID_PLAN_QPS.name(), 1L);
        logger.warning("Merge HBO setting encounter ExceptionBase ", OdpsSqlTaskException.debugString(e));
      }
    }
  }

}
