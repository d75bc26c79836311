/*
 * Lists ODPS job instances for the selected project in a Swing table inside the IDE, filtered by
 * status, submitter, submit time and total time. A project-change message resets the filter and
 * calls refreshJobListForProject. That method rebuilds an empty model and starts background tasks
 * in a chain: a load of queued (active) jobs, then a history load, then a pass that fills status,
 * type, name and priority for each row, either from the server or from a job-history cache. The
 * tasks share the filter, the set of active job ids, the list of progress indicators, the
 * auto-update timer and the enrichment offset. getData hands the table, the current project and
 * the selected instance to actions such as the job-details opener and the popup menu.
 */
package com.aliyun.odps.studio.intellij.job;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.studio.common.InstanceInfo;
import com.aliyun.odps.studio.common.StudioOdpsInfo;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.intellij.StudioActionTopics;
import com.aliyun.odps.studio.intellij.StudioDataKeys;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.job.action.JobStatusFilterAction;
import com.aliyun.odps.studio.intellij.job.action.JobSubmitTimeFilterAction;
import com.aliyun.odps.studio.intellij.job.action.JobSubmitterFilterAction;
import com.aliyun.odps.studio.intellij.job.action.JobTotalTimeFilterAction;
import com.aliyun.odps.studio.intellij.job.action.Resetable;
import com.aliyun.odps.studio.intellij.project.action.OdpsProjectChangeEvent;
import com.aliyun.odps.studio.intellij.project.action.OdpsProjectListener;
import com.aliyun.odps.studio.intellij.project.action.ProjectChooseAction;
import com.aliyun.odps.studio.job.JobFilter;
import com.aliyun.odps.studio.option.JobExplorerSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.ide.ui.customization.CustomizationUtil;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.table.TableView;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.UIUtil;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.aliyun.odps.studio.intellij.job.JobListTableColumns.*;

/**
 * Table of InstanceInfo rows that also answers data-context requests, so actions fired on it can
 * reach this view, the current ODPS project and the selected instance.
 */
public class JobListTableView extends TableView<InstanceInfo> implements DataProvider {

    private static final Logger LOG = Logger.getInstance(JobListTableView.class);
    /**
     * IDE project whose message bus carries project-change events and whose background task queue
     * runs every load.
     */
    private Project _project;
    /**
     * Set by each project-change event, or lazily from the project chooser in getData. While it is
     * null, getData cannot fetch an instance handle for a row that lacks one.
     */
    private StudioOdpsProject _currentOdpsProject;
    /**
     * Replaced by a fresh JobFilter on every project change. Background tasks read this field, not
     * the filter passed to refreshJobListForProject, both to build the server-side instance filter
     * and to match rows on the client.
     */
    private JobFilter _filter;
    /**
     * Ids of jobs kept by the latest active load. The history load skips these ids so a job is not
     * listed twice; the set is cleared at the start of each active load.
     */
    private Set<String> _activeJobIds = new HashSet<>();
    /**
     * True only after an active load has finished through onSuccess. The auto-update timer stops
     * touching rows as soon as it turns false, and cancelling the timer task clears it.
     */
    private boolean _activeJobsLoadedInTable;
    /**
     * Progress indicators of started background tasks. resetTable cancels each of them so that a
     * new load does not race an old one writing into the replaced model.
     */
    private List<ProgressIndicator> _bgTasks = new ArrayList<>();
    /**
     * At most one timer is held here. Scheduling a new auto-update cancels the previous timer
     * before replacing it.
     */
    private Timer _autoUpdateTimer;
    /**
     * Row offset up to which history rows have already been enriched in batches while loading.
     */
    private int _itemOffset = 0;

    /**
     * Column set used whenever the status filter is not historical-only. loadActiveJobs later
     * drops every column that no loaded job has a value for, such as the usage or waiting-position
     * columns.
     */
    private static final ColumnInfo[] COLUMNS_FOR_ACTIVE_JOBS = {
            STATUS_COLUMN,
            NAME_COLUMN,
            SUBMITTER_COLUMN,
            TYPE_COLUMN,
            CPU_USAGE_COLUMN,
            MEM_USAGE_COLUMN,
            GPU_USAGE_COLUMN,
            GRAPHIC_MEM_USAGE_COLUMN,
            PRIORITY_COLUMN,
            WAITING_POSITION_COLUMN,
            SUBMIT_TIME_COLUMN,
            TOTAL_TIME_COLUMN,
            QUOTA_GROUP_COLUMN,
            CLUSTER_NAME_COLUMN,
            END_TIME_COLUMN,
            ID_COLUMN
    };

    /**
     * Column set used when the status filter is historical-only, and also when a combined load
     * found no active rows. It leaves out the usage, waiting-position, quota-group and cluster
     * columns.
     */
    private static final ColumnInfo[] COLUMNS_FOR_HISTORICAL_JOBS = {
            STATUS_COLUMN,
            NAME_COLUMN,
            SUBMITTER_COLUMN,
            TYPE_COLUMN,
            PRIORITY_COLUMN,
            SUBMIT_TIME_COLUMN,
            TOTAL_TIME_COLUMN,
            END_TIME_COLUMN,
            ID_COLUMN
    };

    /**
     * init runs after _project is assigned because subscribeMessages needs the project's message
     * bus.
     */
    JobListTableView(Project project) {
        _project = project;
        init();
    }

    /**
     * Cancels running loads first so they stop feeding the old model, then installs a new empty
     * model whose columns depend on the filter. A null filter or null status falls back to the
     * active column set.
     */
    private void resetTable(JobFilter jobFilter) {
        _bgTasks.forEach(ProgressIndicator::cancel);
        if(jobFilter != null && jobFilter.getStatus() != null && jobFilter.getStatus().isHistoricalOnly()) {
            setModelAndUpdateColumns(new ListTableModel<>(COLUMNS_FOR_HISTORICAL_JOBS));
        } else {
            setModelAndUpdateColumns(new ListTableModel<>(COLUMNS_FOR_ACTIVE_JOBS));
        }
        setShowColumns(true);

        JobExplorerSettings jobExplorerSettings =
                StudioSettingsManager.getInstance().getStudioSettings().jobExplorerSettings;
        // A null striped setting means no explicit choice was made, so stripes default to on for
        // light themes and off under Darcula.
        if(jobExplorerSettings.striped == null) {
            setStriped(!UIUtil.isUnderDarcula());
        } else {
            setStriped(jobExplorerSettings.striped);
        }

        setShowGrid(jobExplorerSettings.showGrid);
        // With auto-resize off, columns keep their own widths and the table scrolls horizontally
        // instead of squeezing many columns into the viewport; updateColumnSizes sets the widths
        // after a load.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        getTableHeader().setReorderingAllowed(true);
        setShowColumns(true);
        getEmptyText().setText("No jobs found. \n Please select a project from toolbar.");

        // The speed-search object attaches itself to the table, so typing jumps to a matching row;
        // no reference needs to be kept.
        new TableSpeedSearch(this);
    }

    /**
     * Starts from an empty JobFilter and resets each toolbar filter action so its shown choice
     * matches the empty filter. Ids with no registered action, or whose action is not Resetable,
     * are skipped.
     */
    private void resetFilter() {
        _filter = new JobFilter();

        String[] actionIdNeedReset = new String[]{
                "Job.StatusFilter",
                "Job.SubmitterFilter",
                "Job.SubmitTimeFilter",
                "Job.TotalTimeFilter"
        };

        Arrays.stream(actionIdNeedReset).forEach(
                id -> {
                    AnAction action = ActionManager.getInstance().getAction(id);
                    if(action instanceof Resetable) {
                        ((Resetable)action).reset();
                    }
                }
        );

    }

    private void installPopupMenu() {

        // The same group id serves as both the action group and the place of the popup.
        CustomizationUtil.installPopupHandler(this, "JobExplorer.Popup", "JobExplorer.Popup");

    }

    /**
     * Records a tool-window open each time the table is added to a displayed hierarchy. Removal
     * and moves are ignored.
     */
    private void installStatisticsCollector() {
        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.JOB_EXPLORER_OPEN_TOOL_WINDOW);
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {

            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });
    }

    /**
     * A double left click, or Enter or Space, opens details through one shared action. Single
     * clicks and other keys pass through untouched.
     */
    private void installOpenJobDetailsHandler() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 2)
                    return;
                invokeJobDetailsOpenAction(e);
            }
        });

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode() != KeyEvent.VK_ENTER && e.getKeyCode() != KeyEvent.VK_SPACE)
                    return;
                invokeJobDetailsOpenAction(e);
            }
        });
    }

    /**
     * Runs "Job.Details.Open" with this table as the context component. The action's data context
     * is therefore answered by getData below, for example ODPS_INSTANCE for the selected row.
     */
    private void invokeJobDetailsOpenAction(InputEvent e) {
        ActionManager actionManager = ActionManager.getInstance();
        AnAction jobDetailsOpenAction = actionManager.getAction("Job.Details.Open");
        actionManager.tryToExecute(jobDetailsOpenAction,
                e,
                this,
                "JobExplorer.ListTable",
                true);
    }

    /**
     * resetFilter must come before resetTable, which reads _filter's status to pick the column
     * set.
     */
    private void init() {
        resetFilter();
        resetTable(_filter);
        installPopupMenu();
        subscribeMessages();
        installOpenJobDetailsHandler();
        installStatisticsCollector();
    }

    /**
     * Answers three keys and returns null for the rest. For STUDIO_ODPS_PROJECT with no project
     * known yet, it takes the chooser's current selection and copies each toolbar filter's current
     * choice into _filter. A later load then uses what the toolbar shows. If the chooser also has
     * no selection, the copying repeats on the next request.
     */
    @Nullable
    @Override
    public Object getData(@NotNull String dataId) {
        if(StudioDataKeys.JOB_LIST_TABLE_VIEW.is(dataId)) {
            return this;
        } else if(StudioDataKeys.STUDIO_ODPS_PROJECT.is(dataId)) {
            if(_currentOdpsProject == null) {
                AnAction projectChooser = ActionManager.getInstance().getAction("Project.Choose");
                if(projectChooser instanceof ProjectChooseAction) {
                    _currentOdpsProject = ((ProjectChooseAction)projectChooser).getCurrentSelection();
                }

                AnAction statusFilter = ActionManager.getInstance().getAction("Job.StatusFilter");
                if(statusFilter instanceof JobStatusFilterAction) {
                    _filter.setStatus(((JobStatusFilterAction)statusFilter).getCurrentSelection());
                }

                AnAction submitterFilter = ActionManager.getInstance().getAction("Job.SubmitterFilter");
                if(submitterFilter instanceof JobSubmitterFilterAction) {
                    _filter.setSubmitter(((JobSubmitterFilterAction)submitterFilter).getCurrentSelection());
                }

                AnAction submitTimeFilter = ActionManager.getInstance().getAction("Job.SubmitTimeFilter");
                if(submitTimeFilter instanceof JobSubmitTimeFilterAction) {
                    _filter.setSubmitTime(((JobSubmitTimeFilterAction)submitTimeFilter).getCurrentSelection());
                }

                AnAction totalTimeFilter = ActionManager.getInstance().getAction("Job.TotalTimeFilter");
                if(totalTimeFilter instanceof JobTotalTimeFilterAction) {
                    _filter.setTotalTime(((JobTotalTimeFilterAction)totalTimeFilter).getCurrentSelection());
                }

            }

            return _currentOdpsProject;
        } else if(StudioDataKeys.ODPS_INSTANCE.is(dataId)) {
            // The Instance handle is created lazily from the row's project name and id and stored
            // back in the row, so later requests reuse it. With no current project, the row's
            // existing handle, possibly null, is returned. Null is returned when no row is
            // selected.
            InstanceInfo selected = getSelectedObject();
            if(selected != null) {
                Instance instanceRef = selected.getInstanceRef();
                if(instanceRef == null) {
                    if(_currentOdpsProject != null) {
                        Odps odps = OdpsUtil.getOdps(_currentOdpsProject.getProjectAccess());
                        instanceRef = odps.instances().get(selected.getProjectName(), selected.getId());
                        selected.setInstanceRef(instanceRef);
                    }
                }
                return instanceRef;
            }
        }
        return null;
    }

    /**
     * Returns the live filter object, so changes made by the caller affect later loads and the
     * matching done by running tasks.
     */
    public JobFilter getJobFilter() {
        return _filter;
    }

    /**
     * Each event published on the ODPS project topic of this project's bus triggers
     * refreshJobList.
     */
    private void subscribeMessages() {
        MessageBus bus = _project.getMessageBus();
        MessageBusConnection connection = bus.connect();
        connection.subscribe(StudioActionTopics.ODPS_PROJECT, (OdpsProjectListener)this::refreshJobList);
    }

    /**
     * A project switch always reloads with a default filter, discarding the previous filter
     * choices.
     */
    private void refreshJobList(OdpsProjectChangeEvent event) {
        _currentOdpsProject = event.getOdpsProject();
        resetFilter();
        refreshJobListForProject(_currentOdpsProject, _filter);
    }

    /**
     * The lock on this keeps two concurrent refreshes from interleaving the cancel-and-replace of
     * the model. A null project leaves the empty table with the select-a-project text. Unlike
     * resetTable, this method needs jobFilter.getStatus() to be non-null.
     */
    public void refreshJobListForProject(@Nullable StudioOdpsProject odpsProject, @NotNull JobFilter jobFilter) {
        synchronized (this) {
            resetTable(jobFilter);
        }

        if(odpsProject != null) {
            getEmptyText().setText("No job instances found.");
            if(jobFilter.getStatus().isActiveOnly()) {
                loadActiveJobs(odpsProject, null);
            } else if(jobFilter.getStatus().isHistoricalOnly()) {
                loadHistoryJobs(odpsProject);
            } else {
                // In combined mode the history load starts only from the active task's finish
                // callback. By then the active rows are in the table and _activeJobIds is filled,
                // so history can skip those jobs.
                loadActiveJobs(odpsProject, this::loadHistoryJobs);
            }
        }
    }

    private void loadActiveJobs(StudioOdpsProject odpsProject, OdpsProjectProcessor nextStep) {
        // Clearing the flag makes any running auto-update tick stop at once, until this load
        // succeeds.
        _activeJobsLoadedInTable = false;
        ProgressManager.getInstance().run(new Task.Backgroundable(_project, "Loading Active Job Instances") {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    // Registered so that a later resetTable can cancel this load.
                    _bgTasks.add(indicator);
                    _activeJobIds.clear();
                    indicator.setText2("Project Name: " + odpsProject.getName());
                    getEmptyText().setText("Loading...  Please wait. ");
                    setPaintBusy(true);
                    Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess());
                    // The server returns queue entries already narrowed by the instance filter
                    // built from _filter; the client-side match below narrows them further.
                    Iterator<Instance.InstanceQueueingInfo> iterator =
                            odps.instances().iteratorQueueing(odpsProject.getProjectName(), _filter.toInstanceFilter());
                    List<InstanceInfo> jobList = new LinkedList<>();

                    ListTableModel<InstanceInfo> listTableModel = getListTableModel();
                    ColumnInfo[] columnInfos = listTableModel.getColumnInfos();

                    // A column is kept only if at least one loaded job has a value for it
                    boolean[] shouldShowColumn = new boolean[columnInfos.length];

                    iterator.forEachRemaining(
                            (queueingInfo) -> {
                                InstanceInfo instanceInfo = InstanceInfo.createFromQueuingInfo(queueingInfo);
                                // A queue entry is kept only if the filter matches and the job has
                                // a waiting position or WAITING status. Dropped entries are not
                                // added to _activeJobIds, so a later history load may list them.
                                if(_filter.matches(instanceInfo)
                                        && (instanceInfo.getWaitingPos() != null || instanceInfo.getStatus() == StudioOdpsInfo.Status.WAITING)) {
                                    _activeJobIds.add(queueingInfo.getId());

                                    // checkCanceled throws ProcessCanceledException once the task
                                    // is cancelled, which ends the iteration; the catch below
                                    // ignores that exception.
                                    indicator.checkCanceled();

                                    JobExplorerSettings jobExplorerSettings =
                                            StudioSettingsManager.getInstance().getStudioSettings().jobExplorerSettings;
                                    // With this setting on, the total time of an unfinished job is
                                    // measured up to the current moment.
                                    if (jobExplorerSettings.showTotalTimeForIncompleteJob) {
                                        instanceInfo.calculateTotalTimeWithCurrentTimeAsEndingTime();
                                    }

                                    jobList.add(instanceInfo);

                                    // For the four resource columns, a column counts as having
                                    // data if any current, total or requested figure is non-null.
                                    // For example, one job reporting only a requested CPU keeps
                                    // the CPU column. Other columns test their rendered value.
                                    // Once a flag is true it stays true.
                                    for (int i = 0; i < columnInfos.length; i++) {
                                        if(columnInfos[i] == CPU_USAGE_COLUMN) {
                                            if(!shouldShowColumn[i]) {
                                                shouldShowColumn[i] = instanceInfo.getCurrentCpuUsage() != null
                                                        || instanceInfo.getTotalCpuUsage() != null
                                                        || instanceInfo.getRequestedCpuUsage() != null;
                                            }
                                        } else if(columnInfos[i] == MEM_USAGE_COLUMN) {
                                            if(!shouldShowColumn[i]) {
                                                shouldShowColumn[i] = instanceInfo.getCurrentMemoryUsage() != null
                                                        || instanceInfo.getTotalMemoryUsage() != null
                                                        || instanceInfo.getRequestedMemoryUsage() != null;
                                            }
                                        } else if(columnInfos[i] == GPU_USAGE_COLUMN) {
                                            if(!shouldShowColumn[i]) {
                                                shouldShowColumn[i] = instanceInfo.getCurrentGpuUsage() != null
                                                        || instanceInfo.getTotalGpuUsage() != null
                                                        || instanceInfo.getRequestedGpuUsage() != null;
                                            }
                                        } else if(columnInfos[i] == GRAPHIC_MEM_USAGE_COLUMN) {
                                            if(!shouldShowColumn[i]) {
                                                shouldShowColumn[i] = instanceInfo.getCurrentGraphicMemoryUsage() != null
                                                        || instanceInfo.getTotalGraphicMemoryUsage() != null
                                                        || instanceInfo.getRequestedGraphicMemoryUsage() != null;
                                            }
                                        } else {
                                            if (columnInfos[i].valueOf(instanceInfo) != null && !shouldShowColumn[i]) {
                                                shouldShowColumn[i] = true;
                                            }
                                        }
                                    }
                                    indicator.setText("Loading active instance " + instanceInfo.getName());
                                }
                            });

                    // Kept columns stay in their original order. With no matching jobs every flag
                    // is false, so the model ends up with no columns, which doOnFinish replaces in
                    // combined mode.
                    List<ColumnInfo> cols = new ArrayList<>();
                    for (int i = 0; i < columnInfos.length; i++) {
                        if(shouldShowColumn[i])
                            cols.add(columnInfos[i]);
                    }
                    getListTableModel().setColumnInfos(cols.toArray(new ColumnInfo[cols.size()]));

                    // Rows are added only after the whole iteration, so the table fills in one
                    // step rather than row by row.
                    getListTableModel().addRows(jobList);
                    updateColumnSizes();

                    // Sorts by the first kept column, normally status, then by waiting position
                    // when that column survived. For example, two WAITING jobs at positions 3 and
                    // 1 are shown with position 1 first.
                    if(getRowCount() > 0) {
                        List<RowSorter.SortKey> sortKeys = new ArrayList<>();
                        sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
                        List<ColumnInfo> columnInfoList = Arrays.asList(getListTableModel().getColumnInfos());
                        int waitingPosColumnIndex = columnInfoList.indexOf(WAITING_POSITION_COLUMN);
                        if(waitingPosColumnIndex != -1)
                            sortKeys.add(new RowSorter.SortKey(waitingPosColumnIndex, SortOrder.ASCENDING));
                        getRowSorter().setSortKeys(sortKeys);
                    }
                } catch (Throwable error) {
                    // Cancellation is not reported. Any other error sets the error text and is
                    // logged; run still returns normally, so the task then finishes through
                    // onSuccess.
                    if(!(error instanceof ProcessCanceledException)) {
                        doOnThrowable(error);
                    }
                }
            }

            private void doOnThrowable(@NotNull Throwable error) {
                getEmptyText().setText("Error occurred.  No jobs found.  See IDE Event Log for error details.");
                LOG.error(error);
            }

            @Override
            public void onCancel() {
                doOnFinish();
            }

            @Override
            public void onSuccess() {
                // Reached also after a caught error, because run swallows every Throwable. In that
                // case the flag is set and the timer may start on whatever rows are present.
                doOnFinish();
                _activeJobsLoadedInTable = true;
                JobExplorerSettings jobExplorerSettings =
                        StudioSettingsManager.getInstance().getStudioSettings().jobExplorerSettings;
                if(jobExplorerSettings.autoUpdateTableEnabled) {
                    // A new timer is started on every successful active load. Any earlier timer
                    // is stopped when the new one is started.
                    autoUpdateTableByTimeInterval(Duration.ofSeconds(jobExplorerSettings.autoUpdateTableIntervalInSeconds));
                }
            }

            // In combined mode, an empty active result swaps in the historical column set before
            // history starts, so history rows use the narrow columns; otherwise history rows join
            // the active model with its kept columns. In active-only mode, an empty table only
            // gets a new empty text.
            private void doOnFinish() {
                setPaintBusy(false);
                if (nextStep != null) {
                    if(getRowCount() == 0) {
                        setModelAndUpdateColumns(new ListTableModel<>(COLUMNS_FOR_HISTORICAL_JOBS));
                    }
                    nextStep.process(odpsProject);
                } else {
                    if(getRowCount() == 0) {
                        getEmptyText().setText("No active jobs found.");
                    }
                }
            }
        });
    }

    /**
     * The background task only builds the timer. Timer(false) makes a non-daemon thread that lives
     * until the timer is cancelled. The first tick fires after 100 ms, then once per interval: a
     * 30-second setting gives ticks at 100 ms, 30.1 s, 60.1 s and so on. A zero or negative
     * interval makes scheduleAtFixedRate throw IllegalArgumentException.
     */
    private void autoUpdateTableByTimeInterval(Duration duration) {
        ProgressManager.getInstance().run(new Task.Backgroundable(
                _project,
                "Auto Updating Tables",
                false,
                PerformInBackgroundOption.ALWAYS_BACKGROUND) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {

                indicator.setIndeterminate(true);

                // Periodically refresh the total time of the listed jobs while active jobs are shown
                if (_autoUpdateTimer != null) {
                    _autoUpdateTimer.cancel();
                }
                _autoUpdateTimer = new Timer(false);
                _autoUpdateTimer.scheduleAtFixedRate(
                        new TimerTask(){
                            @Override
                            public void run() {
                                // Each tick sets every row's total time to the span from its
                                // submit time to now, stopping early if the flag clears. Rows
                                // without a submit time are left as they are.
                                int rowCount = getRowCount();
                                for (int r = 0; r < rowCount && _activeJobsLoadedInTable; r++) {
                                    InstanceInfo instanceInfo = getListTableModel().getRowValue(r);
                                    if(instanceInfo != null && instanceInfo.getSubmitTime() != null) {
                                        instanceInfo.setTotalTimeDuration(Duration.between(instanceInfo.getSubmitTime(), Instant.now()));
                                    }
                                }
                                // The timer runs on its own thread, so the repaint is queued onto
                                // the UI thread.
                                ApplicationManager.getApplication().invokeLater(() -> updateUI());
                            }

                            @Override
                            public boolean cancel() {
                                _activeJobsLoadedInTable = false;
                                return super.cancel();
                            }
                        }, 100, duration.toMillis());
            }
        });
    }

    private void loadHistoryJobs(StudioOdpsProject odpsProject) {
        // Set before queueing the task, so the busy indicator shows while the task waits to run.
        setPaintBusy(true);

        ProgressManager.getInstance().run(new Task.Backgroundable(_project, "Loading History Job Instances") {

            // Runs the full enrichment pass over all rows after the history load. It is cleared
            // for individual historical statuses because those rows are enriched inline while
            // iterating.
            private OdpsProjectProcessor nextStep = project -> loadHistoryJobAdditionalInfo(project);
            private int itemCount = 0;
            // Both limits are read once when the task is built, so a change in settings takes
            // effect on the next load.
            private final int BATCH_SIZE = StudioSettingsManager.getInstance().getStudioSettings().jobExplorerSettings.jobLoadingBatchSize;
            private final int MAX_JOBS = StudioSettingsManager.getInstance().getStudioSettings().jobExplorerSettings.maximumInststanceCanBeloaded;

            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    // Reset per load so batch enrichment starts again from the top row.
                    _itemOffset = 0;
                    _bgTasks.add(indicator);
                    indicator.setText2("Project Name: " + odpsProject.getName());
                    getEmptyText().setText("Loading...  Please wait. ");
                    setPaintBusy(true);

                    Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess());
                    Iterator<Instance> iterator =
                            odps.instances().iterator(
                                    odpsProject.getProjectName(),
                                    _filter.toInstanceFilter());
                    ListTableModel<InstanceInfo> historyModel = getListTableModel();

                    iterator.forEachRemaining(
                            instance -> {
                                itemCount++;
                                // Counting happens before adding. With a limit of 5000, the 5001st
                                // instance raises the warning and cancels; the checkCanceled below
                                // then throws before that instance is added, and onCancel still
                                // enriches the rows already loaded.
                                if(itemCount > MAX_JOBS) {
                                    String warning = IntelliJStudioBundle.get("job.warning.exceedMaxJobAllowed", MAX_JOBS);
                                    StudioUIManager.getInstance().getUI().
                                            showWarnNotifications(IntelliJStudioBundle.get("warning"), warning,
                                                    null,
                                                    null);
                                    indicator.cancel();
                                }

                                // On every 1000th instance, the next BATCH_SIZE rows from
                                // _itemOffset are enriched in a separate background task while
                                // iteration continues. With a batch size of 500, the 1000th
                                // instance covers rows 0–499 and the 2000th covers rows 500–999.
                                if(itemCount % 1000 == 0) {
                                    loadHistoryJobAdditionalInfo(odpsProject, _itemOffset, BATCH_SIZE);
                                    _itemOffset += BATCH_SIZE;
                                }

                                indicator.checkCanceled();
                                InstanceInfo instanceInfo = InstanceInfo.createFromInstance(instance);
                                // For individual historical statuses, the details come from the
                                // cache or the server here, before the filter is applied, because
                                // the status that the filter tests is only known after that.
                                if(_filter.getStatus().isIndividualHistorical()) {
                                    nextStep = null;
                                    JobHistoryCache jobHistoryCache =
                                            ApplicationManager.getApplication().getComponent(JobHistoryCache.class);
                                    // Cache entries are keyed by the project name followed
                                    // directly by the instance id.
                                    JobHistoryCache.JobInfoCache jobInfoCache =
                                            jobHistoryCache.historicalJobs.get(instance.getProject() + instance.getId());

                                    JobExplorerSettings jobExplorerSettings =
                                            StudioSettingsManager.getInstance().getStudioSettings().jobExplorerSettings;

                                    // A cache hit with caching enabled copies status, type,
                                    // priority and name without any server call.
                                    if (jobInfoCache != null &&
                                            jobExplorerSettings.jobHistoryCacheEnabled) {
                                        instanceInfo.setStatus(jobInfoCache.status);
                                        instanceInfo.setType(jobInfoCache.type);
                                        instanceInfo.setPriority(jobInfoCache.priority);
                                        instanceInfo.setName(jobInfoCache.name);
                                    } else {
                                        try {
                                            // The status comes from the first task status the
                                            // instance reports. A row still without a name falls
                                            // back to its instance id.
                                            instance.getTaskStatus().values().stream().findFirst().ifPresent(
                                                    instanceInfo::setStatusByTaskStatus);
                                            if (instanceInfo.getName() == null) {
                                                instanceInfo.setName(instance.getId());
                                            }
                                            instanceInfo.setPriority(String.valueOf(instance.getPriority()));

                                            // Adds to the cache only when the job is not cached
                                            // yet, so each job is stored once.
                                            if (jobInfoCache == null &&
                                                    jobExplorerSettings.jobHistoryCacheEnabled) {
                                                jobHistoryCache.addInCache(instanceInfo);
                                            }
                                        } catch (OdpsException e) {
                                            // A NoPermission error turns the row into an error
                                            // row, which still goes through the filter. Other
                                            // server errors are logged and iteration moves on to
                                            // the next instance.
                                            if ("NoPermission".equals(e.getErrorCode())) {
                                                handleNoPermissionError(instanceInfo, e);
                                            } else {
                                                doOnThrowable(e);
                                            }
                                        }
                                    }
                                    if (_filter.matches(instanceInfo)) {
                                        // Insertion happens on the UI thread at index 0, so the
                                        // instance iterated last ends up at the top.
                                        ApplicationManager.getApplication().invokeLater(() -> historyModel.insertRow(0, instanceInfo));
                                    }
                                } else if(!_activeJobIds.contains(instance.getId())
                                        && _filter.matches(instanceInfo)
                                        && instanceInfo.getStatus() != StudioOdpsInfo.Status.RUNNING) {
                                    ApplicationManager.getApplication().invokeLater(() -> historyModel.insertRow(0, instanceInfo));
                                }
                            });
                } catch (Throwable e) {
                    // Cancellation, including the cancel caused by the job limit, is silent; other
                    // errors are shown and logged.
                    if(!(e instanceof ProcessCanceledException)) {
                        doOnThrowable(e);
                    }
                }
            }

            private void doOnThrowable(@NotNull Throwable error) {
                getEmptyText().setText("Error occurred.  No jobs found.  See IDE Event Log for error details.");
                LOG.error(error);
            }

            @Override
            public void onCancel() {
                doOnFinish();
            }

            @Override
            public void onSuccess() {
                doOnFinish();
            }

            // Enrichment runs only when rows exist and nextStep is set, and it runs after both
            // success and cancellation.
            private void doOnFinish() {
                setPaintBusy(false);
                getEmptyText().setText("No jobs found.");

                if (nextStep != null && getRowCount() > 0) {
                    nextStep.process(odpsProject);
                }
            }
        });

    }

    private void updateTableAdditionalInformationForRow(int rowIndex) {
    }

    /**
     * Enriches all rows from the top to the end. The count is Integer.MAX_VALUE, so starting plus
     * count cannot overflow.
     */
    private void loadHistoryJobAdditionalInfo(StudioOdpsProject odpsProject) {
        loadHistoryJobAdditionalInfo(odpsProject, 0, Integer.MAX_VALUE);
    }

    /**
     * Column indexes are taken from the model once, with -1 for absent columns. Rows from starting
     * up to the smaller of the row count and starting plus count are visited. For example,
     * starting at 500 with a count of 500 and 800 rows visits rows 500 to 799.
     */
    private void loadHistoryJobAdditionalInfo(StudioOdpsProject odpsProject, int starting, int count) {
        ListTableModel<InstanceInfo> listTableModel = getListTableModel();

        List<ColumnInfo> columnInfos = Arrays.asList(listTableModel.getColumnInfos());
        int statusColumnIndex = columnInfos.indexOf(STATUS_COLUMN);
        int typeColumnIndex = columnInfos.indexOf(TYPE_COLUMN);
        int jobNameColumnIndex = columnInfos.indexOf(TYPE_COLUMN);
        int priorityColumnIndex = columnInfos.indexOf(PRIORITY_COLUMN);

        // These indexes only decide whether any enrichable column exists. If none is present, the
        // task does nothing.
        List<Integer> columnsNeedUpdate = Arrays.asList(
                statusColumnIndex,
                typeColumnIndex,
                jobNameColumnIndex,
                priorityColumnIndex
        );

        ProgressManager.getInstance().run(
                new Task.Backgroundable(_project, "Loading Instances") {
                    @Override
                    public void run(@NotNull ProgressIndicator indicator) {
                        try {
                            if(columnsNeedUpdate.stream().anyMatch(i -> i >= 0)) {
                                _bgTasks.add(indicator);
                                indicator.setText2("Project Name: " + odpsProject.getName());
                                setPaintBusy(true);

                                JobExplorerSettings jobExplorerSettings =
                                        StudioSettingsManager.getInstance().getStudioSettings().jobExplorerSettings;

                                // The row count is captured once, so rows inserted during this
                                // pass are not visited.
                                int rowCount = getListTableModel().getRowCount();

                                for (int row = starting; row < rowCount && row < starting + count; row++) {
                                    // Progress is measured against the whole table, so row 200 of
                                    // 800 shows 0.25 even when this batch started at row 0.
                                    double fraction = (double) row / rowCount;
                                    int rowIndex = row;

                                    indicator.setFraction(fraction);

                                    indicator.checkCanceled();
                                    InstanceInfo item = listTableModel.getItem(row);
                                    // The cache is consulted only when enabled; otherwise a null
                                    // entry forces server calls for every field.
                                    JobHistoryCache.JobInfoCache jobInfoCache = null;
                                    JobHistoryCache jobHistoryCache = ApplicationManager.getApplication().getComponent(JobHistoryCache.class);
                                    if(jobExplorerSettings.jobHistoryCacheEnabled) {
                                        jobInfoCache = jobHistoryCache.historicalJobs.get(item.getProjectName() + item.getId());
                                    }
                                    Instance instanceRef = item.getInstanceRef();

                                    // Rows with no Instance handle are left unchanged and are
                                    // neither cached nor repainted.
                                    if (instanceRef != null) {
                                        String jobName = null;
                                        // Name and priority come from the cache on a hit and from
                                        // the server otherwise. The name is only held here and
                                        // applied after the status step.
                                        if (jobNameColumnIndex >= 0 || priorityColumnIndex >= 0) {
                                            try {
                                                if (jobNameColumnIndex >= 0) {
                                                    if (jobInfoCache != null) {
                                                        jobName = jobInfoCache.name;
                                                    } else {
                                                        jobName = instanceRef.getJobName();
                                                    }
                                                }

                                                if (priorityColumnIndex >= 0) {
                                                    if (jobInfoCache != null) {
                                                        item.setPriority(jobInfoCache.priority);
                                                    } else {
                                                        item.setPriority(String.valueOf(instanceRef.getPriority()));
                                                        indicator.setText(
                                                                String.format(
                                                                        "[%d/%d] Loading Instance status, now processing %s",
                                                                        row,
                                                                        rowCount,
                                                                        item.getName()));
                                                    }
                                                }
                                            } catch (OdpsException e) {
                                                // A NoPermission error turns the row into an error
                                                // row. Every failure here is logged at debug level,
                                                // and the status step below still runs.
                                                if ("NoPermission".equals(e.getErrorCode())) {
                                                    handleNoPermissionError(item, e);
                                                }
                                                LOG.debug("Getting additional instance information failed with exception:", e);
                                            }
                                        }

                                        // Status and type come from the cache on a hit. Otherwise
                                        // the status comes from the first task status, which also
                                        // sets the row's progress text.
                                        if (statusColumnIndex >= 0 || typeColumnIndex >= 0) {
                                            try {
                                                if (jobInfoCache != null) {
                                                    item.setStatus(jobInfoCache.status);
                                                    item.setType(jobInfoCache.type);
                                                } else {
                                                    instanceRef.getTaskStatus().values().stream().findFirst().ifPresent(
                                                            status -> {
                                                                item.setStatusByTaskStatus(status);
                                                                indicator.setText(
                                                                        String.format(
                                                                                "[%d/%d] Loading Instance status, now processing %s, task name: %s",
                                                                                rowIndex,
                                                                                rowCount,
                                                                                item.getName(),
                                                                                status.getName()));
                                                            });
                                                }
                                            } catch (OdpsException e) {
                                                LOG.debug("Getting instance task status failed with exception:", e);
                                                // A NoPermission error marks the row. Other errors
                                                // are shown and logged, and the loop goes on to the
                                                // next row.
                                                if ("NoPermission".equals(e.getErrorCode())) {
                                                    handleNoPermissionError(item, e);
                                                } else {
                                                    doOnThrowable(e);
                                                }
                                            }
                                        }
                                        // The name is only replaced when one was fetched. A
                                        // fetched name of "..." falls back to the instance id.
                                        if (jobName != null) {
                                            item.setName(jobName);
                                            if (item.getName() == null || "...".equals(item.getName())) {
                                                item.setName(item.getId());
                                            }
                                        }

                                        // Stores the enriched row only when the job was not
                                        // already cached and caching is enabled.
                                        if(jobInfoCache == null &&
                                                jobExplorerSettings.jobHistoryCacheEnabled) {
                                            jobHistoryCache.addInCache(item);
                                        }

                                        // Repaints after each enriched row, so values appear row
                                        // by row instead of at the end.
                                        updateUI();
                                    }
                                }
                            }

                        } catch (Throwable error) {
                            if(!(error instanceof ProcessCanceledException)) {
                                doOnThrowable(error);
                            }
                        }
                    }

                    private void doOnThrowable(@NotNull Throwable error) {
                        getEmptyText().setText("Error occurred.  No jobs found.  See IDE Event Log for error details.");
                        LOG.error(error);
                    }

                    @Override
                    public void onCancel() {
                        doOnFinish();
                    }

                    @Override
                    public void onSuccess() {
                        doOnFinish();
                    }

                    private void doOnFinish() {
                        // Only the busy indicator is cleared. The empty text is left to the load
                        // that started this pass.
                        setPaintBusy(false);
                    }
                });
    }

    /**
     * Marks the row UNKNOWN and puts the error code followed by the message into the name,
     * priority and type, so the denial shows in each of those columns.
     */
    private void handleNoPermissionError(InstanceInfo item, OdpsException error) {
        item.setStatus(StudioOdpsInfo.Status.UNKNOWN);
        item.setName(error.getErrorCode() + error.getMessage());
        item.setPriority(error.getErrorCode() + error.getMessage());
        item.setType(error.getErrorCode() + error.getMessage());
    }

    /**
     * Appends total rows made by InstanceInfo.random() to the current model; a total of zero or
     * less adds nothing.
     */
    private void populateJobListRandomlyForTest(int total) {
        for (int i = 0; i < total; i++) {
            getListTableModel().addRow(InstanceInfo.random());
        }
    }

    /**
     * Callback used to chain loads: the active load hands off to the history load, and the history
     * load hands off to enrichment.
     */
    interface OdpsProjectProcessor {
        void process(StudioOdpsProject odpsProject);
    }

}
