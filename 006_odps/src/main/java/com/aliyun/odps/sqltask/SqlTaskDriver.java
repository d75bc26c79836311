/*
 * Drives one SQL task from its task info to a JSON result. The constructors read the SQL and task
 * mode. parse() or run() then pre-parses the query once to fix the running mode and operation
 * type. run() builds a SqlTaskRequest, hands it to a task made by TaskFactory, and keeps that
 * task's QueryResult. Every outcome of run() becomes a QueryResult status: success, failure,
 * fallback, cancel, or one of several rerun kinds. Its finally block then applies rerun rules,
 * dumps context and request, logs timing, waits for pool threads and closes the shared Context.
 * Static helpers forward session calls to the session manager held by that Context.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.JvmMonitor;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.compiler.exception.DataVersionException;
import com.aliyun.odps.compiler.exception.OdpsSQLException;
import com.aliyun.odps.compiler.util.IOUtil;
import com.aliyun.odps.lot.cbo.plan.splitting.OdpsSplittingException;
import com.aliyun.odps.meta.model.Cache;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.contract.ContextHelper;
import com.aliyun.odps.sqltask.contract.OperationType;
import com.aliyun.odps.sqltask.contract.QueryResult;
import com.aliyun.odps.sqltask.contract.SqlTaskModules;
import com.aliyun.odps.sqltask.contract.SqlTaskRequest;
import com.aliyun.odps.sqltask.dependency.DependencyFactory;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.odps.sqltask.task.SqlTaskBase;
import com.aliyun.odps.sqltask.task.TaskFactory;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Objects;
import java.util.Scanner;

public class SqlTaskDriver extends com.aliyun.odps.sqltask.OdpsTask {

    /**
     * Set from the pre-parser's query category, so getRunningMode returns null until
     * parseIfNotDone has run.
     */
    public enum RunningMode {
        SYNC_CALL,
        ASYNC_NOT_FUXIJOB,
        HAS_FUXIJOB
    }

    public SqlTaskDriver(String taskInfoJson, String executionEnvironmentJson) {
        // The other constructor only gets parsed objects, so the raw task-info JSON is stored in
        // the context here, after it returns.
        this(TaskInfo.fromJson(taskInfoJson), ExecutionEnvironment.fromJson(executionEnvironmentJson));
        context.setTaskInfoJson(taskInfoJson);
    }

    public SqlTaskDriver(TaskInfo taskInfo, ExecutionEnvironment env) {
        super(taskInfo, env);

        // SQLPLAN switches settings to planning only before the script-mode check below reads
        // them.
        TaskInfo.Content content = context.getTaskInfo().getContent();
        queryInfo = new QueryInfo();
        queryInfo.rawSql = content.getSql();
        taskMode = content.getTaskMode();
        if (taskMode == TaskInfo.TaskMode.SQLPLAN) {
            settingsManager.setPlanningOnly();
        }
        // Script-mode SQL keeps its surrounding whitespace; other SQL is trimmed.
        queryInfo.sql = settingsManager.isScriptMode() ? queryInfo.rawSql : TrimLikeJava(queryInfo.rawSql);
        // status starts null, and null is not a terminal state, so setStatus lets WAITING through.
        setStatus(TaskStatus.WAITING);

        // 初始化内存监控
        JvmMonitor.init(logger,
            DependencyProvider.getDependencyFactory().getShennongCounter(),
            DependencyProvider.getDependencyFactory().getHealthMonitor());

        // 打印启动时的jvm相关状态
        SqlTaskLogger.getLogger().info("INFO", "SqlTaskDriver Inited", "JvmStatus",
            JsonHelper.create().toJson(JvmMonitor.getInstance().getJvmMonitorResult()));
    }

    public static void setDependencyFactory(DependencyFactory dependencyFactory) {
        // Server mode is set first, and then the factory goes onto the shared Context; the static
        // session helpers below read the factory from there, so this must run before them.
        DependencyProvider.init(DependencyProvider.Mode.SERVER);
        Context.getInstance().setDependencyFactory(dependencyFactory);
    }

    public static void recoverSessionInfo(String imageSessionName, String sessionId, String sessionName) {
        Context.getInstance().getDependencyFactory().getSessionManager().recoverSessionInfo(imageSessionName, sessionId, sessionName);
    }

    public static void increaseFailOverCount(String sessionId, String sessionName) {
        Context.getInstance().getDependencyFactory().getSessionManager()
            .increaseFailOverCount(sessionId, sessionName);
    }

    public static void unregisterSession(String sessionId) {
        Context.getInstance().getDependencyFactory().getSessionManager().deleteSession(sessionId);
    }

    public TaskStatus getStatus() {
        return status;
    }

    public String getResult() {
        // Serializes whatever queryResult currently holds; run() sets it on every path, and
        // waitForThreadsInThreadPool can overwrite it.
        return JsonHelper.create().toJson(queryResult);
    }

    public String getSummary() {
        return "Not implemented";
    }

    // a task that has already failed, terminated or been canceled keeps its status
    private void setStatus(TaskStatus status) {
        // Once a terminal state is set, later calls are ignored: WAITING -> RUNNING -> FAILED
        // stays FAILED even if TERMINATED is requested afterwards.
        if (this.status != TaskStatus.FAILED && this.status != TaskStatus.TERMINATED
            && this.status != TaskStatus.CANCELED) {
            logger.logInfo("Task [%s] from %s to %s\n", context.getInstanceId(), this.status, status.toString());
            this.status = status;
        }
    }

    /**
     * Trims like String.trim but compares only the low 8 bits of each char, so U+0120 (low byte
     * 0x20) is stripped too. For "  select 1 \n", s stops at 2 and e at the end of "1", giving
     * "select 1"; an all-blank string gives "".
     */
    String TrimLikeJava(String str) {
        int s = 0, e;
        for (s = 0; s < str.length() && (255 & (int) str.charAt(s)) <= 32; s++) ;
        if (s == str.length())
            return "";
        for (e = str.length(); e > s && (255 & (int) str.charAt(e - 1)) <= 32; e--) ;
        return str.substring(s, e);
    }

    public static class QueryInfo {
        public String rawSql;
        public String sql;
    }

    public void execute(SqlTaskRequest request) {
        // The task is built from the request and the shared Context. run() reads
        // queryResult.taskStatus right after this returns.
        final SqlTaskBase task = TaskFactory.createSqltaskTask(request, Context.getInstance());
        logger.logInfo("%s created.", task.getClass().getName());

        task.handle(request);
        queryResult = task.getQueryResult();
    }

    protected boolean isExplainQuery(String query) {
        // Only the first whitespace-separated token counts, ignoring case. "EXPLAIN select 1"
        // gives true, "select 1 -- explain" gives false, and an empty or blank query gives false.
        try (Scanner s = new Scanner(query)) {
            if (s.hasNext()) {
                return s.next().equalsIgnoreCase("explain");
            }
            return false;
        }
    }

    private void dumpStringToScratchDir(String fileName, String content) {
        File playbackInfoFile = new File(Context.getInstance().getScratchDir(), fileName);
        try {
            IOUtil.writeFullText(playbackInfoFile, content);
        } catch (IOException e) {
            // A failed write is only logged, so a missing dump never changes the query result.
            logger.logWarning("Failed to write file to scratch dir. %s", fileName);
        }
    }

    public void run() {
        ThreadLocalStopWatch.start("Total", context);
        try {
            ThreadLocalStopWatch.runWithWatch(() -> settingsManager.initQuerySetting(), "InitQuerySettings", context);
            context.getSqlTaskListener().onSettingGenerated(settingsManager.getFinalSettings(), SqlTaskModules.COMPILER);
        } catch (RuntimeException e) {
            logger.warning("settingsManager.checkSettings", OdpsSqlTaskException.debugString(e));
            throw e;
        }
        // Declared outside the try so the finally block can read it, even when an exception came
        // before its fields were filled.
        final SqlTaskRequest request = new SqlTaskRequest();
        try {
            // Throw Exception if the query should NOT run in ODPS2.0
            check4FallbackConditions();
            // Reuses the pre-parse done by parse() if there was one; otherwise this parses now and
            // sets preparser and runningMode.
            ThreadLocalStopWatch.runWithWatch(this::parseIfNotDone, "preParseInRun", context);
            request.operationType = preparser.getOperationType();
            request.query = queryInfo.sql;
            // Explain is detected either from the leading keyword or from the pre-parser's
            // operation type.
            request.isExplain = isExplainQuery(queryInfo.sql) ||
                    request.operationType == OperationType.EXPLAIN;
            request.isCostEstimation = taskMode == TaskInfo.TaskMode.SQLCOST;
            request.localRun = Context.getInstance().isLocalRun();
            setStatus(TaskStatus.RUNNING);
            execute(request);
            // A failed task status does not throw, so this is where it turns into FAILED; any
            // other status ends as TERMINATED.
            setStatus(com.aliyun.odps.sqltask.contract.TaskStatus.isFailed(queryResult.taskStatus)
                    ? TaskStatus.FAILED : TaskStatus.TERMINATED);
        } catch (DataVersionException e) {
            // The rerun, cancel and fallback catches return a result without calling setStatus, so
            // status stays RUNNING, or WAITING if the exception came earlier.
            queryResult = new QueryResult(e.getJsonResult(),
                    QueryResult.EQueryStatus.QUERY_NEEDRERUN_FOR_DATA,
                    e.getJsonResult());
            return;
        } catch (OdpsNeedRerunForMajorVersionException e) {
            queryResult = new QueryResult(e.getJsonResult(),
                    QueryResult.EQueryStatus.QUERY_NEEDRERUN_FOR_MAJOR_VERSION,
                    e.getJsonResult());
            return;
        } catch (OdpsJobCancelledException e) {
            queryResult = QueryResult.createCancelResult();
            return;
        } catch (CompileErrorException | AuthenticationException e) {
            setStatus(TaskStatus.FAILED);
            queryResult = new QueryResult(e.getMessage(), e.getErrorSource());
            return;
        } catch (OdpsSqlTaskFallbackException e) {
            queryResult = new QueryResult(e.getMessage(), QueryResult.EQueryStatus.QUERY_FALLBACK);
            warning("Java sqltask is going to fallback "
                    + OdpsSqlTaskException.getStackTraceString(e)
            );
            return;
        } catch (OdpsNeedRerunForDataCacheException e) {
            String message = e.getMessage();
            // Everything after the flag prefix is taken as the cache group name:
            // "[DATA_CACHE_PVC_FAIL_FLAG]g1" yields g1. That cache is deleted before the rerun is
            // requested.
            String groupName = message.substring("[DATA_CACHE_PVC_FAIL_FLAG]".length());
            Cache cache = new Cache();
            cache.setName(groupName);
            Context.getInstance().getOdps().getCaches().delete(cache.getName());
            logger.logWarning("Data cache group removed: " + groupName);
            queryResult = new QueryResult(e.getMessage(), QueryResult.EQueryStatus.QUERY_NEEDRERUN_2);
            warning("Java sqltask is going to fallback: " + e.getMessage());
            return;
        } catch (OdpsNeedRerunForServiceModeException
                 | OdpsNeedRerunForAutoMapJoin
                 | OdpsNeedRerunForDataOverride
                 | OdpsDag2Exception
                 | OdpsSplittingException
                 e) {
            queryResult = new QueryResult(e.getMessage(), QueryResult.EQueryStatus.QUERY_NEEDRERUN);
            warning("Java sqltask is going to fallback: "
                    + OdpsSqlTaskException.getStackTraceString(e)
            );
            return;
        } catch (OdpsSqlTaskException | OdpsSQLException e) {
            setStatus(TaskStatus.FAILED);
            error(OdpsSqlTaskException.debugString(e));
            queryResult = new QueryResult(
                    getErrorMessage(e),
                    QueryResult.EQueryStatus.QUERY_FAIL);
            return;
        } catch (Throwable t) {
            // Any other throwable becomes an internal error whose text ends with the stack trace
            // encoded as Base64.
            OutOfMemoryErrorHandler.checkOutOfMemoryError(t);
            setStatus(TaskStatus.FAILED);
            String errorMessage = "ODPS-0010000:System internal error - " + getErrorMessage(t)
                    + "\n\n" + "DebugingInfo " + (Base64.getEncoder().encodeToString(
                            OdpsSqlTaskException.getStackTraceString(t).getBytes()));
            error(errorMessage);
            queryResult = new QueryResult(errorMessage, QueryResult.EQueryStatus.QUERY_FAIL);
            return;
        } finally {
            logger.logInfo("Starting to do finally");
            ContextHelper.setSubStatusToNativeSqlTask(context, 1270L);
            // Runs after every catch has set queryResult, so it sees the final failure status.
            handleRerunLogic();
            Gson gson = new Gson();
            // Sync DDL requests skip both dumps. Every other operation type writes them, including
            // a null type left by an early failure.
            if (!(request.operationType == OperationType.SYNC_DDL || request.operationType == OperationType.SYNC_DDL_ON_WORKER)) {
                dumpStringToScratchDir("Context.json", gson.toJson(Context.getInstance()));
                dumpStringToScratchDir("Request.json", gson.toJson(request));
            }

            ThreadLocalStopWatch.stop("Total", context);
            // 打印计时
            timerResult = ThreadLocalStopWatch.getInstance().toString();
            logger.logInfo(context.getInstanceId() + " profiling result: " + gson.toJson(ThreadLocalStopWatch.getInstance().getDetails()));
            logger.logInfo(context.getInstanceId() + " JvmStatus: " + JsonHelper.create().toJson(JvmMonitor.getInstance().getJvmMonitorResult()));

            ThreadLocalStopWatch.getInstance().close();
            // wait for threads created by user
            waitForThreadsInThreadPool();
            // Closed last because the dumps and logging above still read the Context.
            Context.close();
            logger.logInfo("End to do finally");
        }
    }

    private void error(String msg) {
        String instanceId = context.getInstanceId();
        logger.logError("Instance %s Failed : %s", instanceId, msg);
    }

    private void warning(String msg) {
        String instanceId = context.getInstanceId();
        logger.logWarning("Instance %s : %s", instanceId, msg);
    }

    // failed queries in hybrid planner mode are marked for rerun unless rerun is disabled for their error
    private void handleRerunLogic() {
        // Results that are null, not QUERY_FAIL, or not in hybrid planner mode are left alone. The
        // full-scan exemption needs odps.sql.allow.fullscan to be exactly "false" as well as the
        // message text; with that setting unset, a full-scan error is still rerun.
        if (queryResult != null && (queryResult.queryStatus == QueryResult.EQueryStatus.QUERY_FAIL) &&
                Objects.equals(settingsManager.get("odps.sql.planner.mode"), "hybrid")) {
            if (Objects.equals(settingsManager.get("odps.sql.allow.fullscan"), "false") &&
                    queryResult.queryResult.contains("is full scan with all partitions, please specify partition predicates")) {
                logger.logWarning("FullScan error caught, disable rerun for this task!",
                        queryResult.queryResult);
                return;
            }
            if (Context.getInstance().is2dot0OnlyFeature()) {
                logger.logWarning("Disable rerun for 2.0 only features");
                return;
            }
            if (queryResult.errorSource == SqlTaskModules.SECURITY) {
                logger.logWarning("Disable rerun for Security Error");
                return;
            }
            queryResult.queryStatus = QueryResult.EQueryStatus.QUERY_NEEDRERUN_2;
        }
    }

    private String getErrorMessage(Throwable t) {
        // When odps.compiler.verify is exactly "true", the full stack trace is returned. Otherwise
        // the message is used, falling back to the stack trace when the message is null.
        boolean isDebugMode = Objects.equals(
                "true",
                settingsManager.getValueByKey("odps.compiler.verify")
        );
        if (isDebugMode) {
            return OdpsSqlTaskException.getStackTraceString(t);
        } else {
            return t.getMessage() != null ? t.getMessage() : OdpsSqlTaskException.getStackTraceString(t);
        }
    }

    // wait for stand alone threads in normal situation
    private void waitForThreadsInThreadPool() {
        try {
            logger.logInfo("Enter:waitForThreadsInThreadPool");
            SqlTaskThreadExecutionTool.getInstance().waitForTerminate();
        } catch (Exception e) {
            String stackTraceString = OdpsSqlTaskException.getStackTraceString(e);
            logger.logError(stackTraceString);
            // A failed wait overrides any earlier result with QUERY_FAIL carrying the stack trace.
            queryResult = new QueryResult(stackTraceString, QueryResult.EQueryStatus.QUERY_FAIL);
        } finally {
            // The executor is closed whether or not the wait succeeded.
            SqlTaskThreadExecutionTool.getInstance().close();
            logger.logInfo("Leave:waitForThreadsInThreadPool");
        }
    }

    private void check4FallbackConditions() {
        // Leaving through this exception makes run() report QUERY_FALLBACK without running the
        // task.
        if (!settingsManager.isOdps2Mode()) {
            throw new OdpsSqlTaskFallbackException();
        }
    }

    /**
     * Null until the first parseIfNotDone call; run() reads its operation type afterwards.
     */
    protected PreParseImpl preparser = null;

    protected void parseIfNotDone() {
        // The null check makes this run at most once per driver. runningMode therefore keeps the
        // first parse's value even if parseSubQuery later replaces queryInfo.sql.
        if (preparser == null) {
            preparser = new PreParseImpl(settingsManager);
            final PreParseImpl.PreParseRequest request = new PreParseImpl.PreParseRequest();
            request.query = queryInfo.sql;
            request.taskMode = taskMode;
            logger.logInfo(new Gson().toJson(request));
            PreParseImpl.QueryCategory queryCategory = preparser.execute(request);
            logger.logInfo(new Gson().toJson(queryCategory));
            runningMode = queryCategory.runningMode;
        }
    }

    public boolean parse() {
        // Always returns true. Parse errors still propagate, but only after pool threads are
        // waited for and the executor is closed.
        try {
            parseIfNotDone();
        } finally {
            waitForThreadsInThreadPool();
        }
        return true;
    }

    // job info
    protected QueryInfo queryInfo;
    private RunningMode runningMode;

    public RunningMode getRunningMode() {
        return runningMode;
    }

    // runtime info
    public enum TaskStatus {
        WAITING,
        RUNNING,
        FAILED,
        TERMINATED,
        CANCELED
    }

    protected TaskStatus status;
    protected QueryResult queryResult;

    public String getRunningModeStr() {
        // Throws NullPointerException if called before parsing has set runningMode.
        return runningMode.toString();
    }

    private String timerResult;
    private TaskInfo.TaskMode taskMode;

    String result;

    public String getInfomation(String key) {
        // Exactly two keys are accepted. "timer" is null until run() finishes; "sessionSubQueryId"
        // reads the sub-query id of the current session. Any other key throws
        // OdpsSqlTaskException.
        if (Objects.equals(key, "timer")) {
            return timerResult;
        } else if (Objects.equals(key, "sessionSubQueryId")) {
            String sessionId = Context.getInstance().getSettingsManager().getSessionId();
            int subQueryId = Context.getInstance().getDependencyFactory().getSessionManager().getSession(sessionId).getSubQueryId();
            return String.valueOf(subQueryId);
        } else {
            throw new OdpsSqlTaskException("Invalid key : " + key);
        }
    }

    public String parseSubQuery(String query) throws OdpsException {
        // Settings are initialized and the session's sub-query id is pushed before compiling. A
        // returned script replaces both SQL fields, trimmed whatever the script mode. closeOdps
        // runs even when compilation throws.
        Context.getInstance().getSettingsManager().initQuerySetting();
        String sessionId = Context.getInstance().getSettingsManager().getSessionId();
        Context.getInstance().getDependencyFactory().getSessionManager()
                .getSession(sessionId)
                .updateSubQueryIdInDc(Context.getInstance().getSettingsManager()
                .getSessionSubqueryId());
        try {
            OdpsCompilerWrapper compiler = new OdpsCompilerWrapper(
                    Context.getInstance().getSettingsManager().getFinalSettings());
            OdpsCompilerWrapper.ParseSubQueryResponse response = compiler
                    .parseSubQuery(query);
            if (response.script != null) {
                queryInfo.rawSql = response.script;
                queryInfo.sql = TrimLikeJava(queryInfo.rawSql);
            }
            return JsonHelper.create().toJson(response);
        } finally {
            Context.getInstance().closeOdps();
        }
    }
}
