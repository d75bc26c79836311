/*
 * Runs a list of SQL action plans until every root reaches a final state, then writes the summary,
 * counters and metering. Each plan root gets one executor, and the plan-only setting picks which
 * kind. execute() visits the executors in rounds until all roots are SUCCESS, FAILED or
 * JOB_CANCELLED, and stops early when the native stop flag is raised. If an impersonation
 * authority is set, a token scanner walks each root first and is closed after the run. done() runs
 * after execute() and uses the highest plan id and the stats flag that execution recorded.
 */
package com.aliyun.odps.sqltask.operation;

import com.aliyun.odps.compiler.explain.StringUtil;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.util.IOUtil;
import com.aliyun.odps.sqltask.FunctionUtils;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.SettingsManager;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.ContextHelper;
import com.aliyun.odps.sqltask.contract.JobPlan;
import com.aliyun.odps.sqltask.contract.QueryResult;
import com.aliyun.odps.sqltask.dependency.ScratchDirManager;
import com.aliyun.odps.sqltask.dependency.ShennongCounter;
import com.aliyun.odps.sqltask.dependency.SqlTaskUtil;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.odps.sqltask.operation.action.DdlAction;
import com.aliyun.odps.sqltask.operation.action.FreeRideStatsAction;
import com.aliyun.odps.sqltask.operation.action.SqlAction;
import com.aliyun.odps.sqltask.statistic.StatisticCmdService;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ExecuteOperation implements Operation {
    private Logger logger = SqlTaskLogger.getLogger();
    private List<SqlActionExecutorBase> executors;
    private boolean isPlanOnlyMode;
    /**
     * Highest plan id among the roots, starting at 0; for roots with ids 0, 2 and 1 it ends at 2.
     * done() uses it to find the summary and counter files.
     */
    private int maxPlanId;

    /**
     * Set during execution once a DdlAction or FreeRideStatsAction root reaches SUCCESS; only then
     * does done() save new counters.
     */
    private boolean needUpdateUserStats  = false;


    public ExecuteOperation(List<SqlActionPlan> roots, boolean isFinalJob) {
        executors = new ArrayList<>();
        // The plan-only setting is read once here, so every executor in this operation is of the
        // same kind.
        isPlanOnlyMode =
                Context.getInstance().getSettingsManager().isPlanningOnly();
        List<SqlAction> allRoots = roots.stream()
                .map(p -> p.root)
                .collect(Collectors.toList());
        maxPlanId = 0;
        for (SqlActionPlan root : roots) {
            executors.add(isPlanOnlyMode ? new SQLPlanActionExecutor(root, isFinalJob) :
                    new SqlActionExecutor(root, isFinalJob));
            if (root.root.getPlanId() > maxPlanId) {
                maxPlanId = root.root.getPlanId();
            }
        }
    }

    public void execute() {
        logger.logInfo("Starting executing SqlAction");
        SettingsManager settingsManager = Context.getInstance()
                .getSettingsManager();
        String authority = settingsManager.get("odps.impersonate.authority");

        // With no authority the plan runs directly; otherwise try-with-resources closes the token
        // scanner even when execution throws.
        if (authority == null) {
            executeInternal();
        } else {
            try (TokenRefreshingScanner tokenScanner = new TokenRefreshingScanner(authority)) {
                applyTokenRefreshingScanner(tokenScanner);
                executeInternal();
            }
        }
    }

    private void executeInternal() {
        Context context = Context.getInstance();
        SqlActionFailedStatusScanner failedStatusScanner = new SqlActionFailedStatusScanner();
        // Each pass visits every executor once. With an empty executor list isFinished is true at
        // once, so nothing runs.
        while (!isFinished(executors)) {
            for (SqlActionExecutorBase visitor : executors) {
                // FIXME 需要加速kill的生效速度
                if (context.getDependencyFactory().getSqlTaskNativeConnector(context.getTaskPtr())
                        .getStopFlag()) {
                    logger.logInfo("Job cancelling. %s", context.getTaskId());
                    visitor.getRoot().queryStatus =
                            QueryResult.EQueryStatus.QUERY_CANCEL;
                    visitor.getRoot().setStatus(JobPlan.SqlActionStates.JOB_CANCELLED);
                    return;
                }
                visitor.visit();
                // The failed-status scanner walks the root after every visit step.
                failedStatusScanner.visit(visitor.getRoot(), null);

                // A root that is still running does not set the flag; only a finished DDL or
                // free-ride stats root does.
                if (visitor.getRoot().getStatus() == JobPlan.SqlActionStates.SUCCESS
                        && (visitor.getRoot() instanceof DdlAction
                        || visitor.getRoot() instanceof FreeRideStatsAction)) {
                    needUpdateUserStats = true;
                }
            }
        }
    }

    private void applyTokenRefreshingScanner(TokenRefreshingScanner tokenScanner) {
        for (SqlActionExecutorBase visitor : executors) {
            tokenScanner.visit(visitor.getRoot(), null);
        }
    }
    /**
     * Reads the JSON summary for the plan from the scratch directory and saves the new_counters
     * object of the last entry in "jobs". It returns quietly when the file is empty, when "jobs"
     * is missing or empty, or when new_counters is missing, null, not an object or empty. For jobs
     * [{..}, {"new_counters":{"a":1}}], {"a":1} is saved. I/O errors and all other exceptions are
     * logged here and never thrown out.
     */
    public void saveNewCounters(int planId, Context context) {
        ScratchDirManager scratchDirManager = new ScratchDirManager(
                context.getScratchDir(),
                planId);
        String filePath = scratchDirManager.getJsonSqlSummaryPath();
        try {
            String sqlStats = com.aliyun.odps.compiler.util.IOUtil.readFullText(filePath);
            if (StringUtil.isNullOrEmpty(sqlStats)) {
                return;
            }
            JsonObject sqlStatsmap = new JsonParser().parse(sqlStats).getAsJsonObject();

            JsonArray jobs = sqlStatsmap.getAsJsonArray("jobs");
            if (jobs == null || jobs.size() == 0) {
                return;
            }
            JsonObject job = jobs.get(jobs.size() - 1).getAsJsonObject();
            if (job == null) {
                return;
            }
            JsonElement counters = job.get("new_counters");
            if (counters == null ||
                    counters.isJsonNull() ||
                    !counters.isJsonObject() ||
                    counters.getAsJsonObject().entrySet().size() == 0) {
                return;
            }
            // The project is looked up inside the lambda, so each attempt made through
            // FunctionUtils.retry (given 3) fetches it again.
            FunctionUtils.retry(() -> {
                Project project = context.getOdps()
                                                 .getProjects()
                                                 .get(context.getProjectName());
                // serializeNulls keeps null-valued counters in the JSON rather than dropping them.
                saveNewCounters(project,
                        new GsonBuilder().serializeNulls()
                                .create().toJson(counters));
            }, 3, logger);
        } catch (IOException e) {
            logger.logError("Failed to load SqlStats file from %s", filePath);
        } catch (Exception t) {
            logger.error("Project", context.getProjectName(),"saveNewCounters failed.", OdpsSqlTaskException.debugString(t));
        }
    }

    /**
     * Rethrows any failure as unchecked, so it leaves the lambda and reaches the outer catch of
     * the public overload.
     */
    private void saveNewCounters(Project project, String jsonCounters) {
        try {
            StatisticCmdService statService =
                    new StatisticCmdService(project);
            statService.saveCounterResult(jsonCounters);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The order is fixed: set the native sub-status, write the summary, save counters if needed,
     * then finish metering, which may throw.
     */
    public void done() {
        Context context = Context.getInstance();
        ContextHelper.setSubStatusToNativeSqlTask(context, 1270L);

        genSqlSummary(maxPlanId);
        if (needUpdateUserStats) {
            saveNewCounters(maxPlanId, context);
        }
        generateMeteringResult();
    }

    /**
     * Does nothing when metering is off. If the cost driver fails, a failure QPS counter is bumped
     * and a warning is logged. The error is rethrown as OdpsSqlTaskException only when the
     * metering mode is "verify"; otherwise it is swallowed.
     */
    public void generateMeteringResult() {
        Context context = Context.getInstance();
        if (context.isMeteringEnabled()) {
            try {
                context.getSqlTaskContext().costInfoDriver.done();
            } catch (Exception e) {
                context.getDependencyFactory()
                        .getShennongCounter()
                        .constQpsCounter(ShennongCounter.CounterName.SQLTASK_METERING_FAILED_QPS.name(), 1L);
                logger.logWarning("SqlCostMeter failed. " + Context.getInstance().getInstanceId() + " " + OdpsSqlTaskException.getStackTraceString(e));
                String meteringMode =
                        context.getSettingsManager().getMeteringMode();
                if("verify".equals(meteringMode)) {
                    throw new OdpsSqlTaskException(e);
                }
            }
        }
    }

    /**
     * try-with-resources closes the SqlTaskUtil after the summary is written.
     */
    private void genSqlSummary(int maxPlanId) {
        Context context = Context.getInstance();
        try (SqlTaskUtil stu =
                     context.getDependencyFactory().getSqlTaskUtil(context.getScratchDir(),
                             context.getTaskId(), String.valueOf(maxPlanId))) {
            stu.genSqlSummary();
        }
    }


    /**
     * Scans the executors in order, and the first root that decides the outcome wins. A cancelled
     * root gives a cancel result, a failed root gives its text with QUERY_FAIL, and any other root
     * with a non-empty result gives that result with its own status. Null roots are skipped. For
     * roots [success with "", failed "err"], the result is "err" with QUERY_FAIL; if no root
     * decides, an empty success is returned.
     */
    public QueryResult getQueryResult() {
        for (SqlActionExecutorBase executor : executors) {
            SqlAction root = executor.getRoot();
            if (root == null) {
                continue;
            }
            if (root.queryStatus ==
                    QueryResult.EQueryStatus.QUERY_CANCEL ||
                    root.getStatus() == JobPlan.SqlActionStates.JOB_CANCELLED) {
                return QueryResult.createCancelResult();
            } else if (root.getStatus() == JobPlan.SqlActionStates.FAILED) {
                return new QueryResult(root.result, QueryResult.EQueryStatus.QUERY_FAIL);
            } else {
                // TODO: new way to get query result.
                if (root.result != null && root.result.length() > 0)
                    return new QueryResult(root.result, root.queryStatus);
            }
        }
        return new QueryResult("", QueryResult.EQueryStatus.QUERY_SUCCESS);
    }

    /**
     * True only when no root is in a non-final state.
     */
    private boolean isFinished(List<SqlActionExecutorBase> executors) {
        for (SqlActionExecutorBase executor : executors) {
            SqlAction root = executor.getRoot();
            if (root.getStatus() != JobPlan.SqlActionStates.SUCCESS &&
                    root.getStatus() != JobPlan.SqlActionStates.FAILED &&
                    root.getStatus() != JobPlan.SqlActionStates.JOB_CANCELLED) {
                return false;
            }
        }
        return true;
    }
}
