/*
 * Runs one statement of a studio job against the ODPS service: it submits the statement, polls it
 * and can stop it. The nested builder collects the script text and its collaborators. submit picks
 * a path from whether a session id was given: an interactive query on that session, or a server
 * instance built from an archive, merge or SQL task. After a successful submit, checkStatus is
 * called repeatedly to read results or stage progress, and each status change or progress update
 * is pushed to the job through notifyListener. The synchronized submit, checkStatus and stop share
 * the status, instance and result fields, and once stop has run, submit and checkStatus return
 * false.
 */
package com.aliyun.odps.studio.job.submit;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Session;
import com.aliyun.odps.Task;
import com.aliyun.odps.compiler.log.CompilerLogItem;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.compiler.log.Logger;
import com.aliyun.odps.data.SessionQueryResult;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.InstancesEx;
import com.aliyun.odps.studio.job.odps.OdpsEx;
import com.aliyun.odps.studio.job.odps.ResultEx;
import com.aliyun.odps.studio.job.odps.StageProgressEx;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.studio.job.odps.server.SdkInstance;
import com.aliyun.odps.studio.script.InteractiveQueryUtil;
import com.aliyun.odps.task.MergeTask;
import com.aliyun.odps.task.SQLTask;
import com.aliyun.odps.utils.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StudioJobNode {

    /**
     * Text shown while the instance reports no stage progress yet; buildQueueMsg may append quota
     * usage figures to it.
     */
    public static final String JOB_QUEUE_MSG = "Job Queueing...";
    /**
     * Minimum gap between quota queries in buildQueueMsg: 30 seconds, held as 30000 milliseconds.
     */
    public static final long QUOTA_QUERY_INTERVAL = TimeUnit.SECONDS.toMillis(30);

    //sql task: alter table test_new_mc_2 archive;
    private static final Pattern ARCHIVE_PATTERN = Pattern.compile("^\\s*ALTER\\s+TABLE\\s+(.*)\\s+ARCHIVE\\s*;\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Key put with value "true" into the JSON that travels as the archiveSettings task property.
     */
    private static final String ARCHIVE_FLAG = "odps.merge.archive.flag";
    private static final String ARCHIVE_SETTING = "archiveSettings";
    /**
     * Group 1 captures everything between TABLE and MERGE SMALLFILES, so a partition clause stays
     * part of the table text passed to MergeTask.
     */
    private static final Pattern MERGE_PATTERN = Pattern.compile("^\\s*ALTER\\s+TABLE\\s+(.*)\\s+MERGE\\s+SMALLFILES\\s*;\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Merge config key that defaults to "true" unless the set command already supplies it.
     */
    private static final String MERGE_CROSS_PATH_FLAG = "odps.merge.cross.paths";

    private OdpsJobNodeBuilder builder;
    /**
     * Starts at 1, so a new node reports a dependency until decreaseDependency has been called
     * once.
     */
    private AtomicInteger waitingDependencyNum = new AtomicInteger(1);

    private String taskName;
    private String comment;
    private StudioJobNodeProgress progress = new StudioJobNodeProgress();
    /**
     * -1 means no queue message has been built yet, and the first one is then returned without a
     * quota query.
     */
    private long lastRefreshQuotaTime = -1;
    private String latestQueueMsg;
    /**
     * Timestamped log of warnings and result chunks for session queries; getRunningInfo returns
     * it.
     */
    private StringBuilder interactiveQueryMsg = new StringBuilder();
    /**
     * Raw result text only, without timestamps; prepareResult exposes it as the session result.
     */
    private StringBuilder interactiveQueryResult = new StringBuilder();
    private TaskStatus status = TaskStatus.UNKNOWN;
    private volatile boolean stopping = false;
    /**
     * Exception from submitting or polling that moved the node to FAILED.
     */
    private Exception serverException;
    private Date startTime;
    private Date endTime;

    private InstanceEx instanceEx;
    private SessionQueryResult sessionQueryResult;
    /**
     * Filled by the first successful prepareResult call and then reused.
     */
    private Map<String, ResultEx> resultMap;

    private StudioJobNode(OdpsJobNodeBuilder builder) {
        this.builder = builder;
    }

    public boolean hasDependency() {
        return waitingDependencyNum.get() != 0;
    }

    public void decreaseDependency() {
        waitingDependencyNum.decrementAndGet();
    }

    /**
     * The start time and WAITING are set before the server call, so listeners see the node waiting
     * during submission. On failure the helper has already set FAILED, and false is returned
     * without moving to RUNNING.
     */
    public synchronized boolean submit() {
        if (stopping) {
            return false;
        }
        startTime = new Date();
        changeStatus(TaskStatus.WAITING);

        boolean submit = builder.sessionId == null ? submitTask() : submitInteractiveQuery();
        if (submit) {
            changeStatus(TaskStatus.RUNNING);
            return true;
        }
        return false;
    }

    /**
     * Attaches the script to the existing session with the set command's settings. The fixed task
     * name is also the key prepareResult uses for the session result. An OdpsException stores the
     * error, sets FAILED and returns false.
     */
    private boolean submitInteractiveQuery() {
        try {
            taskName = "console_sqlrt_task";
            Odps odps = OdpsUtil.getOdps(builder.studioJob.getOdpsProject().getProjectAccess(), false);
            Session session = InteractiveQueryUtil.useSession(odps, builder.sessionId);
            sessionQueryResult = InteractiveQueryUtil.doQuery(session, builder.nodeScript, getSettingMap());
            instanceEx = new SdkInstance(session.getInstance());
            return true;
        } catch (OdpsException e) {
            serverException = e;
            changeStatus(TaskStatus.FAILED);
        }
        return false;
    }

    /**
     * Chooses the task kind from the script: the archive pattern is tried first, then the merge
     * pattern, and anything else becomes a plain SQL task. The comment and the set command's
     * config are put on the task as properties, and the instance is then created with the job
     * priority and the set command's cluster.
     */
    private boolean submitTask() {
        try {
            String jobName = builder.studioJob.getJobName();
            Map<String, String> taskConfig = getTaskConfig();

            Task task = null;
            Matcher m = ARCHIVE_PATTERN.matcher(builder.nodeScript);
            if (m.find()) {
                String table = m.group(1);
                // Archive and merge task names end in the current time in milliseconds, so
                // separate submissions get distinct names.
                taskName = "console_archive_task_" + Calendar.getInstance().getTimeInMillis();
                task = new MergeTask(taskName, table);
                Map<String, String> archiveSettings = new HashMap<String, String>();
                archiveSettings.put(ARCHIVE_FLAG, "true");
                // The archive flag is wrapped in a JSON object and set as one property, not as a
                // separate config entry.
                JSONObject jsonObject = new JSONObject(archiveSettings);
                Task.Property property = new Task.Property(ARCHIVE_SETTING, jsonObject.toString());
                task.setProperty(property.getName(), property.getValue());
            } else {
                m = MERGE_PATTERN.matcher(builder.nodeScript);
                if (m.find()) {
                    String table = m.group(1);
                    taskName = "console_merge_task_" + Calendar.getInstance().getTimeInMillis();
                    task = new MergeTask(taskName, table);
                    // The default is applied only when the user has not set the key, so an
                    // explicit value from the set command is kept.
                    if (!(taskConfig.containsKey(MERGE_CROSS_PATH_FLAG))) {
                        taskConfig.put(MERGE_CROSS_PATH_FLAG, "true");
                    }
                } else {
                    task = new SQLTask();
                    ((SQLTask) task).setQuery(builder.nodeScript);
                    // A multi-node job appends the node index: job "etl" with index 2 gives
                    // "etl_2". A single-node job uses the job name as it is. checkSqlTask and
                    // getTaskSummary look up progress by this name.
                    if (builder.studioJob.getNodeCount() > 1) {
                        taskName = String.format("%s_%d", jobName, builder.index);
                    } else {
                        taskName = jobName;
                    }
                    task.setName(taskName);
                }
            }

            comment = buildComments();
            task.setComment(comment);

            // Config entries are applied after the task is built, so the merge default added above
            // is included.
            for (Map.Entry<String, String> property : taskConfig.entrySet()) {
                task.setProperty(property.getKey(), property.getValue());
            }

            InstancesEx instances = builder.odpsEx.instances();
            instanceEx = instances.create(
                    builder.odpsEx.getDefaultProject(),
                    task,
                    getJobPriority(),
                    builder.setCommand.getCluster(),
                    jobName);

            // Logged only after the instance has been created.
            builder.logger.log(new CompilerLogItem(
                    LogLevel.INFO,
                    "Submitter",
                    "FreeText",
                    new Object[]{"run script:" + builder.nodeScript}));
            return true;
        } catch (StudioOdpsException e) {
            serverException = e;
            changeStatus(TaskStatus.FAILED);
        }
        return false;
    }

    /**
     * Returns false when the node is stopped or has failed, and true otherwise, including after
     * success. Callers must read the status to learn whether the node has finished.
     */
    public synchronized boolean checkStatus() {
        if (stopping) {
            return false;
        }
        return builder.sessionId == null ? checkSqlTask() : checkInteractiveQuery();
    }

    /**
     * Reads at most one response per call. If the iterator has nothing yet, no state changes and
     * true is returned. A non-blank result is added to both buffers, and listeners are notified
     * before the status check.
     */
    private boolean checkInteractiveQuery() {
        try {
            Iterator<Session.SubQueryResponse> responseIterator = sessionQueryResult.getResultIterator();
            if (responseIterator.hasNext()) {
                Session.SubQueryResponse response = responseIterator.next();
                if (!StringUtils.isNullOrEmpty(response.warnings)) {
                    interactiveQueryMsg.append("Warnings: " + response.warnings);
                }

                String result = response.result;
                if (StringUtil.isNotBlank(result)) {
                    interactiveQueryResult.append(result);
                    interactiveQueryMsg.append(StringUtil.getCurrentTime() + "> " + result);
                    builder.studioJob.notifyListener(this);
                }
                // status 4 marks a failed query; any status other than 2 ends it
                if (response.status.intValue() == 4) {
                    // Caught just below, so a failed query ends up in serverException with status
                    // FAILED, like any other error.
                    throw new StudioOdpsException("check session status failed: " + response.result);
                }
                if (response.status.intValue() != 2) {
                    changeStatus(TaskStatus.SUCCESS);
                }
            }
        } catch (Exception e) {
            serverException = e;
            changeStatus(TaskStatus.FAILED);
            return false;
        }

        return true;
    }

    /**
     * Has three outcomes. A terminated instance fetches its results and sets its final status. An
     * instance with no stages yet gets a queue message. Otherwise stage progress is merged, and
     * listeners are notified only if it changed.
     */
    private boolean checkSqlTask() {
        try {
            if (instanceEx.isTerminated()) {
                // Results are fetched before the final status change, so a listener reacting to
                // SUCCESS or FAILED finds them already cached.
                prepareResult();
                if (instanceEx.isSuccessful()) {
                    // Marks every stage as fully terminated, so the final message shows 100% even
                    // if the last poll missed the final counts.
                    progress.setComplete();
                    changeStatus(TaskStatus.SUCCESS);
                    return true;
                } else {
                    changeStatus(TaskStatus.FAILED);
                }
                return false;
            }

            List<StageProgressEx> progresses = instanceEx.getTaskProgress(taskName);
            if (progresses.isEmpty()) {
                // buildQueueMsg returns null between quota queries, so latestQueueMsg is cleared
                // on those polls and listeners are notified on the first poll and then at most
                // every 30 seconds.
                latestQueueMsg = buildQueueMsg();
                if (latestQueueMsg != null) {
                    builder.studioJob.notifyListener(this);
                }
                return true;
            }

            boolean update = progress.update(progresses);
            if (update) {
                builder.studioJob.notifyListener(this);
            }
        } catch (StudioOdpsException e) {
            serverException = e;
            changeStatus(TaskStatus.FAILED);
            return false;
        }

        return true;
    }

    /**
     * Sets stopping first, so later submit and checkStatus calls return false. A session node is
     * only marked CANCELLED. An instance is stopped on the server only if it exists and its status
     * is not yet terminal; a failed stop is logged and sets FAILED. If no instance exists, the
     * status is left as it is.
     */
    public synchronized void stop() {
        stopping = true;

        if (builder.sessionId != null) {
            changeStatus(TaskStatus.CANCELLED);
            // TODO: cancel pending query
        } else {
            if (instanceEx != null && !status.isTerminated()) {
                try {
                    instanceEx.stop();
                } catch (StudioOdpsException e) {
                    StudioUIManager.getInstance().getUI()
                            .logErrorAndNotice(StudioJobNode.class, "stop exception", e);
                    changeStatus(TaskStatus.FAILED);
                    return;
                }
                changeStatus(TaskStatus.CANCELLED);
            }
        }
    }

    /**
     * endTime is set only for terminal states, and listeners are notified on every call, even when
     * the status is unchanged.
     */
    public void changeStatus(TaskStatus status) {
        this.status = status;
        if (status.isTerminated()) {
            endTime = new Date();
        }
        builder.studioJob.notifyListener(this);
    }

    public String getTaskSummary() {
        try {
            // Returns null for session nodes. Any exception, including a missing instance, is
            // logged as a warning and yields null.
            return builder.sessionId != null ? null : instanceEx.getTaskSummary(taskName);
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger()
                    .warn(StudioJobNode.class, "getTaskSummary exception", e);
            return null;
        }
    }

    private Map<String, String> getTaskConfig() {
        return builder.setCommand.getTaskConfig(builder.studioJob.getJobName());
    }

    private Map<String, String> getSettingMap() {
        return builder.setCommand.getSettingMap();
    }

    /**
     * Builds "<index> name <job>; guid <uuid>; total <nodes>"; index 1, job etl, no uuid and 3
     * nodes give "1 name etl; guid ; total 3".
     */
    private String buildComments() {
        StringBuilder sb = new StringBuilder();

        sb.append(builder.index).append(" ");
        sb.append("name ").append(builder.studioJob.getJobName()).append("; ")
                .append("guid ").append(builder.studioJob.getUuid() == null ? "" : builder.studioJob.getUuid()).append("; ")
                .append("total ").append(builder.studioJob.getNodeMap().size());
        return sb.toString();
    }

    /**
     * The first call records the time and returns the plain queue text. Later calls return null
     * until more than 30 seconds have passed, and then read the quota JSON. Missing or empty
     * quotaInfos, or any parse error, gives null.
     */
    private String buildQueueMsg() {
        if (lastRefreshQuotaTime == -1) {
            lastRefreshQuotaTime = System.currentTimeMillis();
            return JOB_QUEUE_MSG;
        }

        if ((System.currentTimeMillis() - lastRefreshQuotaTime) > QUOTA_QUERY_INTERVAL) {
            // The time is reset before the query, so a failing query is not retried until the next
            // interval.
            lastRefreshQuotaTime = System.currentTimeMillis();

            try {
                String json = instanceEx.getTaskQuotaJson(taskName);
                if (com.alibaba.fastjson.JSONObject.parseObject(json).get("quotaInfos") == null) {
                    return null;
                }
                com.alibaba.fastjson.JSONObject object = com.alibaba.fastjson.JSONObject.parseObject(json)
                        .getJSONObject("quotaInfos");
                if (object.size() <= 0) {
                    return null;
                }
                // Only the entry under the first key the key set yields is read; other quota
                // entries are ignored.
                com.alibaba.fastjson.JSONObject node = com.alibaba.fastjson.JSONObject.parseObject(
                        object.getString(object.keySet().iterator().next()));

                long runtimeCPU = node.getJSONObject("RuntimeQuota").getLong("CPU");
                long runtimeMem = node.getJSONObject("RuntimeQuota").getLong("Memory");
                long usedCPU = node.getJSONObject("UsedQuota").getLong("CPU");
                long usedMem = node.getJSONObject("UsedQuota").getLong("Memory");

                // Usage is used divided by runtime quota; 50 used CPU of a runtime 200 gives 0.25,
                // printed as 25.00%.
                float memUsage = (float) usedMem / runtimeMem;
                float cpuUsage = (float) usedCPU / runtimeCPU;

                return JOB_QUEUE_MSG + "\t\t" + String.format(
                        "QuotaCPUUsage: %.2f%% \t QuotaMemUsage: %.2f%%",
                        cpuUsage * 100,
                        memUsage * 100);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Precedence: the session message log, then the queue message, then the latest stage progress
     * line; null if none of these applies.
     */
    public String getRunningInfo() {
        if (builder.sessionId != null) {
            return interactiveQueryMsg.toString();
        }
        if (latestQueueMsg != null) {
            return latestQueueMsg;
        }
        StudioJobNodeProgress pros = getProgress();
        if (pros.getStageProgress().size() > 0) {
            return pros.getLatestProgressMsg();
        }
        return null;
    }

    /**
     * The set command's priority wins; otherwise the connection wrapper's default is unboxed and
     * returned.
     */
    public int getJobPriority() {
        Integer priority = builder.setCommand.getPriority();
        if (priority == null) {
            priority = builder.odpsEx.getJobPriority();
        }
        return priority;
    }

    public TaskStatus getJobNodeStatus() {
        return status;
    }

    /**
     * Unlike changeStatus, sets no endTime and notifies no listener.
     */
    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public InstanceEx getInstanceEx() {
        return instanceEx;
    }

    public StudioJobNodeProgress getProgress() {
        return progress;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getComment() {
        return comment;
    }

    public String getScript() {
        return builder.nodeScript;
    }

    @Override
    public String toString() {
        return getScript();
    }

    public Exception getServerException() {
        return serverException;
    }

    public String getEndpoint() {
        return builder.studioJob.getOdpsProject().getServiceProject().getEndpoint();
    }

    /**
     * True when the connection endpoint, trimmed, differs from the project's service endpoint.
     */
    public boolean hasProxy() {
        return !builder.odpsEx.getEndpoint().trim().equals(getEndpoint());
    }

    public String getProjectName() {
        return builder.studioJob.getOdpsProject().getProjectName();
    }

    public String getFileName() {
        return builder.studioJob.getFileName();
    }

    public int getNodeIndex() {
        return builder.index;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Computes the results once and caches them. A session node wraps the result buffer, whose
     * text is read at each getString call, under the fixed session task name. A server instance
     * fetches its results; on failure the error is logged and the map stays null, so a later call
     * tries again.
     */
    public Map<String, ResultEx> prepareResult() {
        if (resultMap == null) {
            if (isInteractiveQuery()) {
                resultMap = new HashMap<>();

                ResultEx resultEx = new ResultEx() {
                    @Override
                    public String getString() {
                        return interactiveQueryResult.toString();
                    }

                    @Override
                    public String getFormat() {
                        // Text format when the job has a console command, otherwise csv.
                        return builder.studioJob.hasConsoleCommand() ? "text" : "csv";
                    }
                };
                resultMap.put("console_sqlrt_task", resultEx);
            } else {
                try {
                    resultMap = instanceEx.getTaskResultsWithFormat();
                } catch (StudioOdpsException e) {
                    StudioManager.getInstance().getStudioLogger()
                            .error(StudioJobNode.class, "prepareResult exception", e);
                }
            }
        }
        return resultMap;
    }

    private boolean isInteractiveQuery() {
        return builder.sessionId != null;
    }

    public interface OdpsJobNodeUpdateListener {
        void execute(StudioJobNode node);
    }

    /**
     * The node keeps a reference to this builder and reads its package-private fields on each use,
     * so changes made after build affect the node.
     */
    public static class OdpsJobNodeBuilder {

        StudioJob studioJob;
        String nodeScript;
        OdpsEx odpsEx;
        Logger logger;
        SetCommand setCommand;
        int index;
        /**
         * A non-null value selects the interactive query path in submit, checkStatus, stop and the
         * result methods.
         */
        String sessionId;

        public OdpsJobNodeBuilder(StudioJob studioJob) {
            this.studioJob = studioJob;
        }

        /**
         * Trims each line and joins it with a single space, so a multi-line statement becomes one
         * line; "ALTER TABLE t" then "ARCHIVE;" gives "ALTER TABLE t ARCHIVE;", which the anchored
         * patterns can match.
         */
        public OdpsJobNodeBuilder withScript(String line) {
            if (nodeScript == null) {
                nodeScript = line.trim();
            } else {
                nodeScript += " " + line.trim();
            }
            return this;
        }

        public OdpsJobNodeBuilder withOdpsEx(OdpsEx odpsEx) {
            this.odpsEx = odpsEx;
            return this;
        }

        public OdpsJobNodeBuilder withLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public OdpsJobNodeBuilder withSetCommand(SetCommand setCommand) {
            this.setCommand = setCommand;
            return this;
        }

        public OdpsJobNodeBuilder withIndex(int index) {
            this.index = index;
            return this;
        }

        public OdpsJobNodeBuilder withSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public StudioJobNode build() {
            return new StudioJobNode(this);
        }
    }
}
