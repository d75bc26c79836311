/*
 * Opens, tracks and refreshes job-detail editor tabs for job instances, both server-side and
 * local. Opening runs in a background task, which reuses a tab already showing the same instance
 * id. Otherwise it checks that the instance's status can be read, then opens a new virtual file on
 * the UI thread and records the resulting editor in instanceViewMap under the instance id. For a
 * job that is not TERMINATED and whose task type is not sqlrt, loading registers three periodic
 * tasks with the shared InstanceDataUpdater; otherwise the full detail, result and output tables
 * are loaded once. The callbacks updateBasicData, scheduleTaskUpdate and scheduleProgressUpdate
 * find the editor by instance id and stop those tasks, by class simple name, once the job reaches
 * a final state. Closing an editor removes its map entry and stops all of its scheduled tasks.
 */
package com.aliyun.odps.studio.intellij.job.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.aliyun.odps.Instance;
import com.aliyun.odps.LogType;
import com.aliyun.odps.compiler.ExpressionStatement;
import com.aliyun.odps.studio.InnerUserInfoService;
import com.aliyun.odps.studio.account.InnerUserInfo;
import com.aliyun.odps.studio.compiler.StudioCompileException;
import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.CsvUtil;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.ide.StudioLogger;
import com.aliyun.odps.studio.intellij.job.InstanceDetailEditor;
import com.aliyun.odps.studio.intellij.job.InstanceDetailVirtualFile;
import com.aliyun.odps.studio.job.InstanceDataUpdater;
import com.aliyun.odps.studio.job.InstanceDebugUpdater;
import com.aliyun.odps.studio.job.graph.model.JobGraphDataModel;
import com.aliyun.odps.studio.job.graph.model.ReplayingJobGraphDataModel;
import com.aliyun.odps.studio.job.graph.model.RunningJobGraphDataModel;
import com.aliyun.odps.studio.job.info.IODetail;
import com.aliyun.odps.studio.job.info.IOInfo;
import com.aliyun.odps.studio.job.info.InstanceDetailClickSource;
import com.aliyun.odps.studio.job.info.InstanceQueueInfo;
import com.aliyun.odps.studio.job.info.JSonSummaryParser;
import com.aliyun.odps.studio.job.info.LogIdToPath;
import com.aliyun.odps.studio.job.info.OdpsTaskDetail;
import com.aliyun.odps.studio.job.model.InstanceAsyncData;
import com.aliyun.odps.studio.job.info.InstanceBasicData;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.QueueingInfoEx;
import com.aliyun.odps.studio.job.odps.ResultEx;
import com.aliyun.odps.studio.job.odps.TaskEx;
import com.aliyun.odps.studio.job.odps.TaskStatusEx;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.studio.job.odps.local.LocalInstance;
import com.aliyun.odps.studio.job.odps.server.SdkInstance;
import com.aliyun.odps.studio.job.odps.server.TunnelResult;
import com.aliyun.odps.studio.job.queue.JobSubStatus;
import com.aliyun.odps.studio.job.service.CancelInstanceRunner;
import com.aliyun.odps.studio.job.submit.StudioJobNodeProgress;
import com.aliyun.odps.studio.project.odps.StudioOdps;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.utils.StringUtils;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Per-project manager for instance detail tabs; it also receives close events as a
 * FileEditorCloseListener so it can drop its bookkeeping for a closed tab.
 */
public class InstanceDetailManager implements FileEditorCloseListener {

    /**
     * Taken from the StudioManager singleton once, when the class loads, and shared by all
     * instances of this manager.
     */
    private static StudioLogger LOG = StudioManager.getInstance().getStudioLogger();

    private Project project;

    /**
     * Shared updater that runs periodic tasks per editor; tasks are registered and later stopped
     * or suspended by the simple name of their class, and the auto-refresh flags here are the
     * inverse of its suspended state.
     */
    private InstanceDataUpdater basicPaneUpdater;

    public InstanceDetailManager(Project project) {
        this.project = project;
        this.basicPaneUpdater = StudioManager.getInstance().getInstanceDataUpdater();
    }

    /**
     * Keyed by instance id. Entries are written when a tab opens, read by the scheduled-task
     * callbacks to find their editor, and removed in detailEditorClosed; a callback for an id with
     * no entry does nothing.
     */
    public Map<String, InstanceDetailEditor> instanceViewMap = new HashMap<>();

    /**
     * Opens the tab without taking focus, with JOB_LIST as the source and no listener; unlike
     * openEditorViewNew it neither looks for an existing tab nor checks read access first.
     */
    public void openEditorView(InstanceEx instance, StudioOdpsProject odpsProject) {
        InstanceDetailVirtualFile virtualFile = new InstanceDetailVirtualFile(
                instance,
                odpsProject,
                this,
                InstanceDetailClickSource.JOB_LIST,
                null
        );

        // FileEditorManager is used on the Swing thread. The editor is registered and its data
        // load started only when exactly one editor comes back and it is an InstanceDetailEditor.
        SwingUtilities.invokeLater(() -> {
            FileEditor[] editors = FileEditorManager.getInstance(project)
                    .openFile(virtualFile, false);
            if (editors.length == 1 && editors[0] instanceof InstanceDetailEditor) {
                instanceViewMap.put(instance.getId(), (InstanceDetailEditor) editors[0]);
                loadInstanceAsyncData(instance, odpsProject, ((InstanceDetailEditor) editors[0]), null);
            }
        });
    }

    /**
     * When called on the event dispatch thread, the work moves to a background task, because
     * innerOpenEditorView fetches the instance status over the service before anything is shown;
     * on any other thread it runs inline on the caller's thread.
     */
    public void openEditorViewNew(InstanceEx instance, StudioOdpsProject odpsProject, InstanceDetailClickSource from, OpenJobDetailListener openJobDetailListener) {
        LOG.info(InstanceDetailEditor.class, "Opening Job detail");

        if (SwingUtilities.isEventDispatchThread()) {
            BackgroundTaskAdapter task = new BackgroundTaskAdapter("Open instance detail for: " + instance.getId()) {
                @Override
                public void run(ProgressIndicator progressIndicator) {
                    innerOpenEditorView(instance, odpsProject, from, openJobDetailListener);
                }
            };
            StudioTaskManager.getInstance().runBackgroundTask(task);
        } else {
            innerOpenEditorView(instance, odpsProject, from, openJobDetailListener);
        }
    }

    /**
     * Looks for a tab that already shows this instance, checks read access, and then opens and
     * registers a new tab.
     */
    private void innerOpenEditorView(InstanceEx instanceEx, StudioOdpsProject odpsProject, InstanceDetailClickSource from, OpenJobDetailListener openJobDetailListener) {

        FileEditorManager editorManager = FileEditorManager.getInstance(project);

        // Reuse the editor if this job detail is already open
        VirtualFile[] openFiles = editorManager.getOpenFiles();
        // Tabs are matched by instance id alone, so the same job opened from another source still
        // reuses the first matching tab.
        Optional<VirtualFile> vfile = Arrays
                .stream(openFiles)
                .filter(f -> f instanceof InstanceDetailVirtualFile)
                .filter(f -> instanceEx.getId().equals(((InstanceDetailVirtualFile) f).getInstanceEx().getId()))
                .findFirst();
        // An existing tab is only brought to the front; no new data load starts and the listener
        // is not called.
        if (vfile.isPresent()) {
            ApplicationManager.getApplication().invokeLater(() -> {
                editorManager.openFile(vfile.get(), true);
            });
        } else {
            // A failed access check has already shown an error notification, so nothing is opened
            // and the listener hears nothing.
            if (!checkReadPermission(instanceEx)) {
                return;
            }

            InstanceDetailVirtualFile instVFile = new InstanceDetailVirtualFile(
                    instanceEx,
                    odpsProject,
                    this,
                    from,
                    openJobDetailListener
            );
            ApplicationManager.getApplication().invokeLater(() -> {
                try {
                    // The new tab takes focus, unlike openEditorView.
                    FileEditor[] editors = editorManager.openFile(instVFile, true);
                    if (editors.length == 1 && editors[0] instanceof InstanceDetailEditor) {
                        instanceViewMap.put(instanceEx.getId(), (InstanceDetailEditor) editors[0]);
                        loadInstanceAsyncData(instanceEx, odpsProject, ((InstanceDetailEditor) editors[0]), openJobDetailListener);
                    }
                } catch (Exception e) {
                    // Failures while opening the tab or starting the load are wrapped with the
                    // instance and project and passed to the listener; with no listener they are
                    // dropped.
                    JobDetailEvent jobDetailEvent = new JobDetailEvent(e, instanceEx, odpsProject);
                    if (null != openJobDetailListener) {
                        openJobDetailListener.loadBaicDataException(jobDetailEvent);
                    }
                }
            });
        }
    }

    /**
     * Uses getStatus as a probe: any exception counts as no access, and its message is shown in an
     * error notification.
     */
    private boolean checkReadPermission(InstanceEx instanceEx) {
        try {
            instanceEx.getStatus();
            return true;
        } catch (Exception e) {
            StudioUIManager.getInstance().getUI().showErrorNotification(
                    "Error", "Sorry, open job detail falied, " + e.getMessage(), null
            );
            return false;
        }
    }

    /**
     * Chooses between live polling and a one-off full load, based on the instance status and the
     * type of its first task.
     */
    public void loadInstanceAsyncData(InstanceEx instance,
                                       StudioOdpsProject odpsProject,
                                       InstanceDetailEditor editor,
                                       OpenJobDetailListener listener) {
        BackgroundTaskAdapter task = new BackgroundTaskAdapter("Async data loading") {
            @Override
            public void run(ProgressIndicator progressIndicator) {

                // Stays empty when there is no task status or the lookup fails; an empty type is
                // not sqlrt, so such a job still follows the polling branch while it is running.
                String taskType = "";
                try {
                    Iterator<TaskStatusEx> iterator = instance.getTaskStatus().values().iterator();
                    // Only the first task status in the map's iteration order supplies the type.
                    if (iterator.hasNext()) {
                        taskType = iterator.next().getType();
                    }
                } catch (StudioOdpsException e) {
                    // ignore
                    StudioManager.getInstance().getStudioLogger().warn(InstanceDetailManager.class,
                            "get instance task type failed, " + e.getMessage(), e
                    );
                }

                // Stored on the editor so that updateInstanceFullDetailData and getInstanceResult
                // can reuse it without another call.
                editor.setTaskType(taskType);
                // Example: status RUNNING with type SQL registers the three periodic tasks; status
                // TERMINATED, or any job of type sqlrt, loads the full detail once on this
                // background thread.
                if (!"TERMINATED".equalsIgnoreCase(instance.getStatus())
                        && !"sqlrt".equalsIgnoreCase(taskType)) {
                    basicPaneUpdater.registerScheduleTask(editor,
                            new InstanceDetailTask(InstanceDetailTask.class.getSimpleName(),
                                    InstanceDetailManager.this,
                                    instance,
                                    odpsProject));
                    basicPaneUpdater.registerScheduleTask(editor,
                            new InstanceProgressTask(InstanceProgressTask.class.getSimpleName(),
                                    InstanceDetailManager.this, instance));
                    basicPaneUpdater.registerScheduleTask(editor,
                            new InstanceBasicTask(InstanceBasicTask.class.getSimpleName(),
                                    InstanceDetailManager.this, instance));
                    // The detail task starts suspended; updateBasicData switches it on once the
                    // basic data reports a final status.
                    setAutoRefresh(editor, InstanceDetailTask.class.getSimpleName(), false);
                } else {
                    getInstanceFullDetail(instance, odpsProject, editor);
                }
            }
        };

        StudioTaskManager.getInstance().runBackgroundTask(task);
    }

    /**
     * A shape check only: blank input passes, and otherwise the text must start with { and end
     * with }. Example: "[1]" throws, with the text itself as the message, while "{}" passes
     * without being parsed.
     */
    public void checkJsonStr(String jsonStr) throws IllegalArgumentException {
        if (StringUtil.isBlank(jsonStr)) {
            return;
        }

        if (jsonStr.startsWith("{") && jsonStr.endsWith("}")) {
            return;
        }

        throw new IllegalArgumentException(jsonStr);
    }

    /**
     * Precondition: the instance must be a LocalInstance, or the cast throws ClassCastException.
     */
    public OdpsTaskDetail loadInstanceDetail2FromLocal(InstanceEx instance) throws StudioOdpsException {
        return ((LocalInstance) instance).getTaskDetail();
    }

    /**
     * Returns null when the task name is blank or the parsed JSON has no "mapReduce" entry;
     * otherwise it returns that entry after summary parsing.
     */
    public OdpsTaskDetail loadInstanceDetail2FromServer(InstanceEx instance)
            throws StudioOdpsException, IllegalArgumentException {

        OdpsTaskDetail taskDetail = null;

        String taskName = instance.getTaskName();
        if (StringUtil.isNotBlank(taskName)) {
            String json = instance.getTaskDetailJson2(taskName);
            // Rejects text that is not a JSON object before fastjson sees it, so callers get
            // IllegalArgumentException rather than a parser error.
            checkJsonStr(json);

            // Parses into a map of task details, with LogIdToPath passed as the parse processor
            // and no extra parser features.
            Map<String, OdpsTaskDetail> mapData = JSON.parseObject(
                    json, new TypeReference<Map<String, OdpsTaskDetail>>() {
                    }.getType(), new LogIdToPath(), new Feature[0]);

            if (null != mapData && mapData.get("mapReduce") != null) {
                taskDetail = mapData.get("mapReduce");
                // Runs JSonSummaryParser on the extracted entry before it is returned.
                JSonSummaryParser.parse(taskDetail);
            }
        }

        return taskDetail;
    }

    /**
     * Loads the task detail once, fills the detail panes, and then always goes on to fetch the
     * instance result.
     */
    public void getInstanceFullDetail(InstanceEx instance,
                                       StudioOdpsProject odpsProject,
                                       InstanceDetailEditor editor) {
        OdpsTaskDetail taskDetail = null;
        try {
            // For a local instance the detail is only passed on to getInstanceResult; the detail
            // panes and output table list are not filled from it.
            if (instance instanceof LocalInstance) {
                taskDetail = loadInstanceDetail2FromLocal(instance);
            } else {
                taskDetail = InstanceUtil.loadInstanceDetail2FromServer(instance);
                if (null != taskDetail) {
                    // Precondition: the start and end times must both be non-null here, because
                    // getTime is called on each.
                    updateInstanceFullDetailData(
                            taskDetail,
                            instance.getStartTime().getTime(),
                            instance.getEndTime().getTime(),
                            editor);

                    // The output table list is built only when at least one output has a null type
                    // or is a TABLE_SINK, the same rule setAsyncData uses to group tables.
                    if (hasTableSink(taskDetail.getOutputs())) {
                        setOutputTableList(taskDetail.getOutputs(), editor);
                    }
                } else {
                    // A null detail from the server leaves the rendering of the empty state to the
                    // editor.
                    editor.handleEmptyTaskDetail();
                }
            }
        } catch (Throwable e) {
            OpenJobDetailListener openJobDetailListener = editor.getOpenJobDetailListener();
            if (null != openJobDetailListener) {
                JobDetailEvent jobDetailEvent = new JobDetailEvent(e, instance, odpsProject);
                openJobDetailListener.loadFullDetailDataException(jobDetailEvent);
            }
            editor.setLoadInstanceDetailDataException(e);
            LOG.warn(InstanceDetailManager.class
                    , "get task detail2 failed, error: " + e.getMessage(), e);
            editor.refreshFinish(true, false);
        }
        // Reached on success and after a failure alike, so the result fetch below still runs when
        // the detail load fails, with taskDetail possibly null.
        editor.refreshFinish(false, false);

        getInstanceResult(instance, odpsProject, taskDetail, editor);
    }

    /**
     * Compiles the SQL text locally in a background task and walks the syntax tree with
     * SqlPatternScanner. The editor is updated only when the visit returns non-null and the
     * scanner produced both a title and a message; DDL also gets a graph view.
     */
    public void getInstanceDetailByLocalCompile(StudioOdpsProject odpsProject,
                                                 InstanceDetailEditor editor,
                                                 String sqlText) {
        BackgroundTaskAdapter task = new BackgroundTaskAdapter("Async data loading") {
            @Override
            public void run(ProgressIndicator progressIndicator) {
                StudioOdps odps = odpsProject.getMeta();
                StudioOdpsCompiler compiler = new StudioOdpsCompiler(odps);
                try {
                    compiler.compile(sqlText);
                    SqlPatternScanner scanner = new SqlPatternScanner(odpsProject);
                    Boolean result = (Boolean) scanner.visit(compiler.getAst(), null);
                    if (null != result) {
                        if(null != scanner.getTabMsg() && null != scanner.getTabTitle()){
                            editor.showDetailFromLocalCompile(scanner.getTabTitle(), scanner.getTabMsg(), scanner.isDdl());
                            if(scanner.isDdl()){
                                editor.showGraphFromLocalCompile(scanner.getTabTitle(), scanner.getTabMsg(), sqlText);
                            }
                        }
                    }
                } catch (StudioCompileException e) {
                    // Compile errors go only to standard error, and the editor is left unchanged.
                    e.printStackTrace();
                }
            }
        };
        StudioTaskManager.getInstance().runBackgroundTask(task);
    }

    /**
     * Scans a single statement and reports the scanner's quick-path flag; the visit's own return
     * value is ignored.
     */
    private boolean isQuickPathSql(StudioOdpsProject odpsProject, ExpressionStatement statement) {
        SqlPatternScanner scanner = new SqlPatternScanner(odpsProject);
        scanner.visit(statement, null);
        return scanner.isQuickPath();
    }

    /**
     * Delegates to OdpsUtil with the project's access settings; I/O and SDK failures propagate to
     * the caller.
     */
    public String generateLogview(InstanceEx instance, StudioOdpsProject odpsProject) throws StudioOdpsException, IOException {
        return OdpsUtil.generateLogview(instance, odpsProject.getProjectAccess());
    }

    /**
     * Gathers owner, name, task type, status, queue details, logview, latency and sub-status
     * history on a background thread, then pushes them to the editor.
     */
    public void asyncLoadBasicData(InstanceEx instance,
                                    StudioOdpsProject odpsProject,
                                    InstanceDetailEditor editor) {
        BackgroundTaskAdapter task = new BackgroundTaskAdapter("Async load basic data for instance" + instance.getId()) {
            @Override
            public void run(ProgressIndicator progressIndicator) {
                InstanceBasicData data = new InstanceBasicData();

                String owner = instance.getOwner();
                // Only in internal environments with a non-blank owner is the account mapped to a
                // staff nickname; a negative staff number keeps the account name.
                if (OdpsUtil.isInnternalOdpsEnv(instance.getEndPoint()) &&
                        StringUtils.isNotBlank(owner)) {
                    // Strips the seven-character account prefix before the lookup, when it is
                    // present.
                    owner = owner.startsWith("ALIYUN$") ? owner.substring(7) : owner;
                    InnerUserInfo userInfo = InnerUserInfoService.getInstance().getUserByAliyunAccount(owner);
                    if (userInfo.getStaffNo() >= 0) {
                        owner = userInfo.getStaffNickName();
                    }
                }

                data.setUserName(owner);

                QueueingInfoEx queueInfo = null;
                try {

                    data.setName(instance.getJobName());

                    // The first task status supplies both the type and the status shown; with no
                    // task status both stay unset.
                    Iterator<TaskStatusEx> iterator = instance.getTaskStatus().values().iterator();
                    if (iterator.hasNext()) {
                        TaskStatusEx taskStatus = iterator.next();
                        if (taskStatus != null) {
                            data.setTaskType(taskStatus.getType());
                            data.setStatus(taskStatus.getStatus().toString());
                        }
                    }
                    queueInfo = instance.getQueueingInfo();
                    InstanceQueueInfo cellValue = new InstanceQueueInfo();
                    // Queue position and priority only mean something while the job waits or runs;
                    // every other status clears them.
                    if (!"WAITING".equalsIgnoreCase(data.getStatus())
                            && !"RUNNING".equalsIgnoreCase(data.getStatus())) {
                        cellValue.setQueuePosition(null);
                        cellValue.setPriority(null);
                    } else {

                        Long position = queueInfo.getProperty("waitPos", Long.class);
                        // Values outside 0 to 99999 are shown as unknown. Example: a waitPos of 42
                        // is kept, while 100000 or -1 becomes null.
                        cellValue.setQueuePosition(position != null && position < 100000 && position >= 0 ? position : null);

                        Long priority = queueInfo.getProperty("priority", Long.class);
                        cellValue.setPriority(priority != null && priority < 100000 && priority >= 0 ? priority : null);
                    }

                    cellValue.setInstId(instance.getId());
                    // Cluster and quota group are read whatever the status, from the same queue
                    // info.
                    cellValue.setClusterId(queueInfo.getProperty("clusterName", String.class));
                    cellValue.setQuotaGroupId(queueInfo.getProperty("quotaGroup", String.class));
                    String queueStatus = queueInfo.getStatus();
                    if (null != queueStatus) {
                        cellValue.setStatus(queueStatus.toString());
                    }
                    data.setClusterName(cellValue.getClusterId());
                    data.setQueueInfo(cellValue);

                    // Built last, so an exception here leaves the fields set above in place.
                    data.setLogview(generateLogview(instance, odpsProject));
                } catch (StudioOdpsException | IOException e) {
                    // Execution continues after this catch, so the latency and UI update below
                    // still run with whatever fields were set.
                    OpenJobDetailListener openJobDetailListener = editor.getOpenJobDetailListener();
                    if (null != openJobDetailListener) {
                        JobDetailEvent jobDetailEvent = new JobDetailEvent(e, instance, odpsProject);
                        openJobDetailListener.loadAyncDataException(jobDetailEvent);
                    }
                    LOG.error(InstanceDetailManager.class, "show basicInfoError", e);
                    editor.refreshFinish(true, true);
                }
                editor.refreshFinish(false, true);

                Date start = instance.getStartTime();
                Date end = instance.getEndTime();
                // A terminated instance with a positive end time shows that time. Otherwise the
                // latency runs up to now and the end is shown as "_". Example: a start at
                // 10:00:00, still running at 10:02:30, gives 150000 ms, so a latency of 150.
                if ("Terminated".equalsIgnoreCase(instance.getStatus())
                        && end != null && end.getTime() > 0) {
                    data.setEndTime(TimeUtil.date2formattedDate(end));
                } else {
                    end = new Date();
                    data.setEndTime("_");
                }
                long latency = end.getTime() - start.getTime();
                data.setLatency(latency / 1000);

                // Based on the first task's status held in data, not on the instance status
                // checked above; any of these five statuses disables the cancel button.
                boolean instTerminated =
                        "TERMINATED".equalsIgnoreCase(data.getStatus())
                                || "SUCCESS".equalsIgnoreCase(data.getStatus())
                                || "CANCELLED".equalsIgnoreCase(data.getStatus())
                                || "SUSPENDED".equalsIgnoreCase(data.getStatus())
                                || "FAILED".equalsIgnoreCase(data.getStatus());
                // The editor's Swing components are updated on the event dispatch thread.
                SwingUtilities.invokeLater(() -> {
                    editor.updateBasicData(data);
                    if (instTerminated) {
                        editor.getView().enableCancelButton(false);
                    }
                });

                List<JobSubStatus> statusHistory = new ArrayList<>();
                // Builds the history from the queue info's "subStatusHistory" array and skips null
                // entries; any failure, including missing queue info, leaves an empty or partial
                // list rather than stopping the task.
                try {
                    JSONArray jsonObject = queueInfo.getProperty("subStatusHistory", JSONArray.class);
                    if (null != jsonObject) {
                        for (int i = 0; i < jsonObject.size(); ++i) {
                            JobSubStatus statusItem = jsonObject.getObject(i, JobSubStatus.class);
                            if (null != statusItem) {
                                statusHistory.add(statusItem);
                            }
                        }
                    }
                } catch (Exception e) {
                }
                editor.setJobSubStatusList(statusHistory);
            }
        };

        StudioTaskManager.getInstance().runBackgroundTask(task);
    }

    /**
     * Pushes fresh basic data to the tab open for this instance id; with no open tab nothing
     * happens.
     */
    public void updateBasicData(InstanceBasicData data, InstanceEx instance) {
        InstanceDetailEditor editor = instanceViewMap.get(instance.getId());
        if (null != editor) {
            SwingUtilities.invokeLater(() -> {
                editor.updateBasicData(data);
            });
        }
        // Uses the same five final statuses as asyncLoadBasicData. Reaching one stops the basic
        // polling task, because its data will no longer change.
        if (null != editor && ("TERMINATED".equalsIgnoreCase(data.getStatus())
                || "SUCCESS".equalsIgnoreCase(data.getStatus())
                || "CANCELLED".equalsIgnoreCase(data.getStatus())
                || "SUSPENDED".equalsIgnoreCase(data.getStatus())
                || "FAILED".equalsIgnoreCase(data.getStatus()))) {
            // Job Detail will auto stop refresh if task terminated
            basicPaneUpdater.stopScheduleTaskByName(editor, InstanceBasicTask.class.getSimpleName());
            // This block runs only when the instance has an open view, so editor is not null here.
            editor.getView().enableCancelButton(false);

            // If the detail task is registered and already running, it is stopped only for
            // CANCELLED or SUSPENDED, and in other final states it keeps polling for the result.
            // Otherwise the detail task, which loadInstanceAsyncData registered as suspended, is
            // switched on.
            if (hasScheduleTask(editor, InstanceDetailTask.class.getSimpleName())
                    && getAutoRefreshState(editor, InstanceDetailTask.class.getSimpleName())) {
                if ("CANCELLED".equalsIgnoreCase(data.getStatus())
                        || "SUSPENDED".equalsIgnoreCase(data.getStatus())) {
                    basicPaneUpdater.stopScheduleTaskByName(editor, InstanceDetailTask.class.getSimpleName());
                }
            } else {
                // Resume auto refresh of the detail task
                setAutoRefresh(editor, InstanceDetailTask.class.getSimpleName(), true);
            }
        }
    }

    /**
     * Fetches the script and source XML off the UI thread and hands both to the editor in one
     * Swing-thread call; either can come back empty or null after a failed fetch.
     */
    public void asyncLoadSourceData(InstanceEx instance, InstanceDetailEditor editor) {
        BackgroundTaskAdapter task = new BackgroundTaskAdapter(
                "Load source for instance: " + instance.getId()) {
            @Override
            public void run(ProgressIndicator progressIndicator) {

                String sql = getScriptFromInstance(instance);
                String sourceXml = getSourceXmlFromInstance(instance);

                SwingUtilities.invokeLater(() -> {
                    editor.setSourceData(sql, sourceXml);
                });
            }
        };

        StudioTaskManager.getInstance().runBackgroundTask(task);
    }

    /**
     * Fills every detail pane from one task detail, builds the replay graph when allowed, and
     * finally refreshes the phase details with the given start and end times.
     */
    public void updateInstanceFullDetailData(OdpsTaskDetail fullDetail,
                                              long startTime,
                                              long endTime,
                                              InstanceDetailEditor editor) {
        // Cost, running mode and grouped outputs are set before the plan, summaries and jobs.
        setAsyncData(fullDetail, editor);
        editor.setInstPlanData(fullDetail.getPlans());
        editor.setSummary(fullDetail.getSummary());
        editor.setJsonSummary(fullDetail.getJsonSummary());
        editor.setSessionQuery(fullDetail.getJobs());

        // 下面的代码是 详情界面的 任务信息的 图界面
        InstanceEx instanceEx = editor.getVirtualFile().getInstanceEx();
        // The status comes from the instance attached to the editor's virtual file.
        String instanceStatus = instanceEx.getStatus();
        String taskType = editor.getTaskType();
        // Fetches the task type lazily when the editor was opened without one, and stores it back
        // on the editor.
        if (StringUtil.isBlank(taskType)) {
            try {
                Iterator<TaskStatusEx> iterator = instanceEx.getTaskStatus().values().iterator();
                if (iterator.hasNext()) {
                    taskType = iterator.next().getType();
                    editor.setTaskType(taskType);
                }
            } catch (StudioOdpsException e) {
                StudioManager.getInstance().getStudioLogger().warn(InstanceDetailManager.class,
                        "get instance task type failed, " + e.getMessage(), e
                );
            }
        }

        // With no task type, the method returns here: the graph and phase details are not updated
        // and the JSON summary is not cleared.
        if (StringUtil.isBlank(taskType)) {
            return;
        }

        //运行中的作业只有 sqlrt 类型才允许刷新图
        if ((!"running".equalsIgnoreCase(instanceStatus))
                || "sqlrt".equalsIgnoreCase(taskType)) {

            // The replay model is built from the finished detail, with a flag for whether the job
            // is sqlrt.
            JobGraphDataModel jobGraphDataModel = new ReplayingJobGraphDataModel(
                    fullDetail, instanceStatus, "sqlrt".equalsIgnoreCase(taskType));
            editor.setJobGraphData(jobGraphDataModel);

        } else {
            StudioManager.getInstance().getStudioLogger().warn(InstanceDetailManager.class,
                    "Only SQLRT type running job graph can refresh manually.");
        }
        //清空json
        fullDetail.setJsonSummary(null);
        // Runs after the JSON summary has been cleared, and passes the jobs, the execution plan
        // and the given times.
        editor.updatePhaseDetailData(fullDetail.getJobs(), fullDetail.getExcPlan(), startTime, endTime);
    }

    /**
     * Builds the cost and output section: CPU and memory are scaled into two-decimal strings, and
     * outputs are split into table sinks and ad hoc sinks, each keyed by identifier.
     */
    private void setAsyncData(OdpsTaskDetail fullDetail, InstanceDetailEditor editor) {
        InstanceAsyncData basicAsync = new InstanceAsyncData();

        Long costCpu = fullDetail.getCostCPU();
        // Divides by 100 and then by 60, or shows "N/A" when the cost is null. Example: 12000
        // gives "2.00".
        basicAsync.setQuotaCput(null == costCpu ? "N/A" : String.format("%.2f", costCpu / 100.0 / 60.0));

        Long costMem = fullDetail.getCostMEM();
        // Divides by 1024 and then by 60. Example: 61440 gives "1.00".
        basicAsync.setQuotaMem(null == costMem ? "N/A" : String.format("%.2f", costMem / 1024.0 / 60.0));
        basicAsync.setRunningMode(fullDetail.getPlannerMode());

        basicAsync.setInputs(fullDetail.getInputs());
        List<IOInfo> outputs = fullDetail.getOutputs();
        if (null != outputs) {
            Map<String, List<IOInfo>> outputsMap = new HashMap<>();
            Map<String, List<IOInfo>> screenPrinters = new HashMap<>();
            for (IOInfo item : outputs) {
                // A null type counts as a table sink. Outputs of other types are left out of both
                // maps, and repeated identifiers collect into one list.
                if (null == item.getType() || "TABLE_SINK".equalsIgnoreCase(item.getType())) {
                    List<IOInfo> tableList = outputsMap.get(item.getIdentifier());
                    if (null == tableList) {
                        tableList = new ArrayList<>();
                        outputsMap.put(item.getIdentifier(), tableList);
                    }
                    tableList.add(item);
                } else if ("ADHOC_SINK".equalsIgnoreCase(item.getType())) {
                    List<IOInfo> tableList = screenPrinters.get(item.getIdentifier());
                    if (null == tableList) {
                        tableList = new ArrayList<>();
                        screenPrinters.put(item.getIdentifier(), tableList);
                    }
                    tableList.add(item);
                }
            }
            // When outputs is null, neither map is set on the async data.
            basicAsync.setOutputTables(outputsMap);
            basicAsync.setScreenPrinter(screenPrinters);
        }

        editor.setAsyncData(basicAsync);
    }

    /**
     * Delegates to the SDK instance, which reports through the given updater.
     */
    public void asyncUpdateDebugProfileInfo(SdkInstance instance, LogType type, String taskName, InstanceDebugUpdater instDebugUpdater) {
        instance.asyncUpdateDebugProfileInfo(type, taskName, instDebugUpdater);
    }

    /**
     * Any failure yields null after its stack trace is printed.
     */
    private String getSourceXmlFromInstance(InstanceEx instance) {
        try {
            return instance.getSourceXml();
        } catch (Exception e) {
            // ignore
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the shown script from the first task only: its comment, if any, as a "-- " line, then
     * its command text; if the tasks cannot be fetched, the result is an empty string.
     */
    private String getScriptFromInstance(InstanceEx instance) {
        StringBuilder buf = new StringBuilder();
        List<TaskEx> tasks = null;
        try {
            tasks = instance.getTasks();
        } catch (StudioOdpsException e) {
            LOG.error(InstanceDetailManager.class, "show basicInfoError", e);
        }
        if (CollectionsUtil.isNotEmpty(tasks)) {
            String comment = tasks.get(0).getComment();
            if (null != comment) {
                buf.append("-- ").append(comment).append(System.lineSeparator());
            }

            String command = tasks.get(0).getCommandText();
            if (null != command) {
                buf.append(command);
            }
        }

        return buf.toString();
    }

    /**
     * Returns true at the first output whose type is null or TABLE_SINK; a null or empty list
     * gives false.
     */
    private boolean hasTableSink(List<IOInfo> outputs) {
        boolean result = false;
        if (CollectionsUtil.isNotEmpty(outputs)) {
            for (IOInfo item : outputs) {
                result = result || null == item.getType() || "TABLE_SINK".equalsIgnoreCase(item.getType());
                if (result) {
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Shows the task result in the editor and returns whether the result is final. It returns
     * false only when a tunnel result has no data set, or when there is no result text while the
     * detail still lists outputs; scheduleTaskUpdate uses this to decide whether to keep polling.
     */
    private boolean getInstanceResult(InstanceEx instance,
                                   StudioOdpsProject odpsProject,
                                   OdpsTaskDetail fullDetail,
                                   InstanceDetailEditor editor) {
        try {
            // Results of sqlrt jobs are not fetched here and count as found.
            if ("sqlrt".equalsIgnoreCase(editor.getTaskType())) {
                return true;
            }

            String taskName = instance.getTaskName();
            if (StringUtil.isBlank(taskName)) {
                return true;
            }

            // Results are keyed by task name, and the value is cast to ResultEx.
            ResultEx runResult = (ResultEx) instance.getTaskResultsWithFormat().get(taskName);

            String resultStr = null == runResult ? null : runResult.getString();
            // Copying is allowed on a public-cloud endpoint, or when the project has no proxy
            // endpoint configured.
            boolean enableCopy = Environment.isPublicCloud(instance.getEndPoint())
                    || StringUtils.isBlank(odpsProject.getProjectAccess().getProxyEndPoint());
            if (!StringUtil.isBlank(resultStr)) {
                // A CSV result becomes a table, with its first line as the header; any other
                // format is shown as plain text.
                if ("csv".equalsIgnoreCase(runResult.getFormat())) {
                    ArrayList<String[]> csvContents = csvParser(resultStr);
                    if (null != csvContents) {
                        DefaultTableModel tableModel = createResultTableModel(csvContents);
                        editor.setCSVResult(tableModel, enableCopy);
                        return true;
                    } else {
                        editor.setMessageResult("Result", runResult.getString(), enableCopy);
                        return true;
                    }
                } else {
                    editor.setMessageResult("Result", runResult.getString(), enableCopy);
                    return true;
                }
            } else {

                // A blank string result may still be a tunnel result, whose data set and column
                // header are shown as a table.
                if (runResult instanceof TunnelResult) {
                    TunnelResult tunnelResult = (TunnelResult) runResult;
                    if (tunnelResult.getDataSet() == null) {
                        return false;
                    }
                    DefaultTableModel tableModel = new DefaultTableModel(tunnelResult.getDataSet(), tunnelResult.getColumnHeader());
                    editor.setCSVResult(tableModel, enableCopy);
                    return true;
                } else if (null != fullDetail && !CollectionsUtil.isEmpty(fullDetail.getOutputs())) {
                    return false;
                } else {
                    editor.setMessage("No Result for this instance.");
                    return true;
                }
            }
        } catch (StudioOdpsException e) {
            editor.setMessage("Exception", e.getMessage());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * The first row becomes the column identifiers and later rows become data rows; precondition:
     * content must hold at least one row, or get(0) throws.
     */
    private DefaultTableModel createResultTableModel(ArrayList<String[]> content){
        DefaultTableModel model = new DefaultTableModel();
        model.setColumnCount(content.get(0).length);
        for (int i = 0; i < content.size(); i++) {
            if(i==0){
                model.setColumnIdentifiers(content.get(i));
            } else {
                model.addRow(content.get(i));
            }
        }
        return model;
    }

    /**
     * The header line fixes the column count for every later line. Example: the header a,b gives a
     * count of 2, and each following line is parsed with 2. A null or empty header returns the
     * list still empty.
     */
    private ArrayList<String[]> csvParser(String results) throws Exception {
        ArrayList<String[]> content = new ArrayList<>();
        CsvUtil csvUtil = new CsvUtil(results);

        String line = csvUtil.readLine();
        ArrayList<String> header = CsvUtil.fromCSVLinetoArray(line);

        if(header == null || header.isEmpty()) {
            return content;
        }
        int colNumber = header.size();
        content.add(header.toArray(new String[colNumber]));
        while((line=csvUtil.readLine()) != null){
            String[] row = CsvUtil.fromCSVLine(line, colNumber);
            content.add(row);
        }
        return content;
    }

    public void detailEditorFocusSwithed(Instance from, Instance to) {
    }

    /**
     * Maps each output identifier to its partition keys; an output without a partition list maps
     * to null. HashMultimap keeps one copy of a repeated pair.
     */
    public void setOutputTableList(List<IOInfo> outputTableList, InstanceDetailEditor editor) {
        SetMultimap multimap = HashMultimap.create();
        for (IOInfo item : outputTableList) {
            if (null != item.getPartitionList()) {
                for (IODetail partition : item.getPartitionList()) {
                    multimap.put(item.getIdentifier(), partition.getKey());
                }
            } else {
                multimap.put(item.getIdentifier(), null);
            }
        }
        editor.setTableListResult(multimap);
    }

    /**
     * Removes the tab's entry and stops all of its scheduled tasks; a null instance, or an id that
     * was never registered, is ignored.
     */
    @Override
    public void detailEditorClosed(InstanceEx instance) {
        if (null != instance) {
            InstanceDetailEditor editor = instanceViewMap.remove(instance.getId());
            if (null != editor) {
                this.basicPaneUpdater.stopScheduleTask(editor);
            }
        }
    }

    /**
     * Suspends or resumes every scheduled task of the editor at once; enabled means not suspended.
     */
    public void setAutoRefresh(InstanceDetailEditor editor, boolean enable) {
        basicPaneUpdater.setSuspendedState(editor, !enable);
    }

    /**
     * Same as above, for a single task, selected by name.
     */
    public void setAutoRefresh(InstanceDetailEditor editor, String taskName, boolean enable) {
        basicPaneUpdater.setSuspendedState(editor, taskName, !enable);
    }

    /**
     * Reports true when the named task is not suspended.
     */
    public boolean getAutoRefreshState(InstanceDetailEditor editor, String taskName) {
        return !basicPaneUpdater.getSuspendedState(editor, taskName);
    }

    public boolean hasScheduleTask(InstanceDetailEditor editor, String taskName) {
        return basicPaneUpdater.hasScheduleTask(editor, taskName);
    }

    public void scheduleTaskFailed(InstanceEx instance, Exception exception) {
    }

    /**
     * Refreshes the plan and phase details on each tick when a detail is present; the rest runs
     * only for the statuses checked below.
     */
    public void scheduleTaskUpdate(InstanceEx instance,
                                    StudioOdpsProject odpsProject,
                                    OdpsTaskDetail fullDetail,
                                    String status) {
        InstanceDetailEditor editor = instanceViewMap.get(instance.getId());
        if(null == editor){
            return;
        }

        if (fullDetail != null) {
            editor.setInstPlanData(fullDetail.getPlans());
            editor.updatePhaseDetailData(
                    fullDetail.getJobs(),
                    fullDetail.getExcPlan(),
                    instance.getStartTime().getTime(),
                    instance.getEndTime().getTime());
        }

        // 获取结果
        if ("TERMINATED".equalsIgnoreCase(status)
                || "SUSPENDEND".equalsIgnoreCase(status)) {

            // Only a detail that has its JSON summary can fill in costs and outputs.
            if (fullDetail != null && fullDetail.isHasJsonSummary()) {
                setAsyncData(fullDetail, editor);
            }

            // The result is fetched again on each terminal tick until the task stops.
            boolean findResult = getInstanceResult(instance, odpsProject, fullDetail, editor);
            // The tick budget is decremented before the test, so a count of 1 stops on the first
            // terminal tick. Polling also stops early once a JSON summary and a final result are
            // both in. Example: a count of 3 with no summary stops on the third terminal tick.
            if (--editor.detailRefreshCount <= 0 ||
                    (fullDetail != null && fullDetail.isHasJsonSummary() && findResult)) {

                // Stopping without any detail leaves the rendering of the empty state to the
                // editor.
                if (fullDetail == null) {
                    editor.handleEmptyTaskDetail();
                }

                basicPaneUpdater.stopScheduleTaskByName(editor, InstanceDetailTask.class.getSimpleName());
            }
        }
    }

    /**
     * Runs the cancel request on a background thread; whatever call returns is not used here.
     */
    public void cancelInstance(InstanceEx instance) {
        BackgroundTaskAdapter task = new BackgroundTaskAdapter("cancel instance") {
            @Override
            public void run(ProgressIndicator progressIndicator) {
                new CancelInstanceRunner(instance).call();
            }
        };

        StudioTaskManager.getInstance().runBackgroundTask(task);

    }

    /**
     * Builds a live graph from node progress while the job runs. At a final status it switches to
     * a replay graph and stops the progress task, even when the detail is null.
     */
    public void scheduleProgressUpdate(InstanceEx instance,
                                       OdpsTaskDetail fullDetail,
                                       StudioJobNodeProgress studioJobNodeProgress,
                                       String status) {
        InstanceDetailEditor editor = instanceViewMap.get(instance.getId());
        if (editor == null) {
            return;
        }

        if (!"TERMINATED".equalsIgnoreCase(status)
                && !"SUSPENDEND".equalsIgnoreCase(status)) {
            //运行过程中
            if (fullDetail != null) {
                editor.setInstPlanData(fullDetail.getPlans());
                JobGraphDataModel jobGraphDataModel = new RunningJobGraphDataModel(
                        studioJobNodeProgress, fullDetail.getJobs());
                editor.setJobGraphData(jobGraphDataModel);
            }
        } else {
            if (fullDetail != null) {
                editor.setInstPlanData(fullDetail.getPlans());
                JobGraphDataModel jobGraphDataModel = new ReplayingJobGraphDataModel(fullDetail, "TERMINATED", false);
                editor.setJobGraphData(jobGraphDataModel);
            }
            basicPaneUpdater.stopScheduleTaskByName(editor, InstanceProgressTask.class.getSimpleName());
        }
    }
}
