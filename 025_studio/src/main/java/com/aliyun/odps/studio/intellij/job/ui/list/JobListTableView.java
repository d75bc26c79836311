/*
 * Shows the ODPS job instances of the selected project in a Swing table and hands the selection to
 * IDE actions through DataProvider. The constructor resets the project and filter actions, builds
 * an empty table and installs the popup menu, the project-change subscription, the mouse and key
 * handlers and usage statistics. Project-change events only store the new project through
 * switchProject. A later refreshJobList cancels running loaders, rebuilds the model and starts a
 * background loader for active or historical jobs. The loader pushes matching rows to the table on
 * the event thread. The odpsProject, filter and _bgTasks fields are read both by the event thread
 * and by the background loaders.
 */
package com.aliyun.odps.studio.intellij.job.ui.list;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.studio.InnerUserInfoService;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.StudioActionTopics;
import com.aliyun.odps.studio.intellij.ide.StudioDataKeys;
import com.aliyun.odps.studio.intellij.job.action.Resetable;
import com.aliyun.odps.studio.intellij.project.action.OdpsProjectChangeEvent;
import com.aliyun.odps.studio.intellij.project.action.OdpsProjectListener;
import com.aliyun.odps.studio.job.info.InstanceInfo;
import com.aliyun.odps.studio.job.info.ProjectInstance;
import com.aliyun.odps.studio.job.odps.server.SdkInstance;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.Endpoint;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.ui.customization.CustomizationUtil;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.ui.AncestorListenerAdapter;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.table.TableView;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.UIUtil;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.event.AncestorEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as a DataProvider, so actions run with this table as context read the selected job, its
 * project instance or a pair for diffing through getData.
 */
public class JobListTableView extends TableView<InstanceInfo> implements DataProvider {
    private static final Logger LOG = Logger.getInstance(JobListTableView.class);

    private Project project;

    /**
     * Null until the first project-change event reaches switchProject; it decides the column set,
     * whether buildSdkInstance can reach the server and whether refreshJobList loads anything.
     */
    private StudioOdpsProject odpsProject;
    /**
     * Used twice by the loaders: converted to a server-side instance filter for the query, then
     * applied again per row through matches with the current account name.
     */
    private JobFilter filter;

    /**
     * Progress indicators of loaders started since the last reset. Each loader adds its own
     * indicator when it starts running, and resetTable cancels and clears them so an earlier load
     * stops before the new model fills.
     */
    private List<ProgressIndicator> _bgTasks = new ArrayList<>();

    /**
     * resetFilter must run before resetTable so the column choice sees a filter. odpsProject is
     * still null here, so the first table always gets a non-public column set.
     */
    public JobListTableView(Project project) {
        this.project = project;
        resetOdpsProject();
        resetFilter();
        resetTable();
        installPopupMenu();
        subscribeMessages();
        installTableListener();
        installStatisticsCollector();
    }

    /**
     * Only the shared "Project.Choose" action is reset, and only when it implements Resetable; the
     * odpsProject field stays untouched.
     */
    private void resetOdpsProject() {
        AnAction action = ActionManager.getInstance().getAction("Project.Choose");
        if (action instanceof Resetable) {
            ((Resetable) action).reset();
        }
    }

    /**
     * Replaces the filter with a fresh JobFilter and resets each of the four filter actions. An id
     * with no registered action or an action that is not Resetable fails the instanceof check and
     * is skipped.
     */
    private void resetFilter() {
        filter = new JobFilter();
        String[] actionIdNeedReset = new String[]{
                "Job.StatusFilter", "Job.SubmitterFilter",
                "Job.SubmitTimeFilter", "Job.TotalTimeFilter"
        };
        Arrays.stream(actionIdNeedReset).forEach(id -> {
            AnAction action = ActionManager.getInstance().getAction(id);
            if (action instanceof Resetable) {
                ((Resetable) action).reset();
            }
        });
    }

    /**
     * Columns for running jobs include resources, priority, queue position, progress, quota group
     * and cluster. The public-cloud variant below keeps eight of them and drops the resource,
     * priority, quota and cluster columns.
     */
    private static final ColumnInfo[] COLUMNS_FOR_ACTIVE_JOBS = new ColumnInfo[]{
            JobListTableColumns.STATUS_COLUMN,
            JobListTableColumns.NAME_COLUMN,
            JobListTableColumns.SUBMITTER_COLUMN,
            JobListTableColumns.TYPE_COLUMN,
            JobListTableColumns.CPU_GPU_COLUMN,
            JobListTableColumns.MEM_GRAPHIC_COLUMN,
            JobListTableColumns.PRIORITY_COLUMN,
            JobListTableColumns.WAITING_POSITION_COLUMN,
            JobListTableColumns.PROGRESS_COLUMN,
            JobListTableColumns.SUBMIT_TIME_COLUMN,
            JobListTableColumns.TOTAL_TIME_COLUMN,
            JobListTableColumns.QUOTA_GROUP_COLUMN,
            JobListTableColumns.CLUSTER_NAME_COLUMN,
    };
    private static final ColumnInfo[] COLUMNS_FOR_ACTIVE_PUBLIC_JOBS = new ColumnInfo[]{
            JobListTableColumns.STATUS_COLUMN,
            JobListTableColumns.NAME_COLUMN,
            JobListTableColumns.SUBMITTER_COLUMN,
            JobListTableColumns.TYPE_COLUMN,
            JobListTableColumns.WAITING_POSITION_COLUMN,
            JobListTableColumns.PROGRESS_COLUMN,
            JobListTableColumns.SUBMIT_TIME_COLUMN,
            JobListTableColumns.TOTAL_TIME_COLUMN
    };
    /**
     * Columns for finished jobs add the end time and drop the live queue, progress and resource
     * columns; the public variant also drops priority.
     */
    private static final ColumnInfo[] COLUMNS_FOR_HISTORICAL_JOBS = new ColumnInfo[]{
            JobListTableColumns.STATUS_COLUMN,
            JobListTableColumns.NAME_COLUMN,
            JobListTableColumns.SUBMITTER_COLUMN,
            JobListTableColumns.TYPE_COLUMN,
            JobListTableColumns.PRIORITY_COLUMN,
            JobListTableColumns.SUBMIT_TIME_COLUMN,
            JobListTableColumns.TOTAL_TIME_COLUMN,
            JobListTableColumns.END_TIME_COLUMN
    };
    private static final ColumnInfo[] COLUMNS_FOR_HISTORICAL_PUBLIC_JOBS = new ColumnInfo[]{
            JobListTableColumns.STATUS_COLUMN,
            JobListTableColumns.NAME_COLUMN,
            JobListTableColumns.SUBMITTER_COLUMN,
            JobListTableColumns.TYPE_COLUMN,
            JobListTableColumns.SUBMIT_TIME_COLUMN,
            JobListTableColumns.TOTAL_TIME_COLUMN,
            JobListTableColumns.END_TIME_COLUMN
    };

    /**
     * Rebuilds the table from scratch; the new ListTableModel starts with no rows, so everything
     * shown before is discarded.
     */
    private void resetTable() {
        _bgTasks.forEach(ProgressIndicator::cancel);
        _bgTasks.clear();

        // Public cloud is judged from the project's endpoint; with no project the table always
        // uses a non-public set.
        boolean isPublic = odpsProject != null
                && Endpoint.isPublicCloud(odpsProject.getProjectAccess().getEndPoint());

        ColumnInfo[] columns;

        // Example: a filter whose status is active-only on a public endpoint selects the
        // eight-column active public set; a null filter or null status falls back to a historical
        // set.
        if (filter != null && filter.getStatus() != null && filter.getStatus().isActiveOnly()) {
            columns = isPublic ? COLUMNS_FOR_ACTIVE_PUBLIC_JOBS : COLUMNS_FOR_ACTIVE_JOBS;
        } else {
            columns = isPublic ? COLUMNS_FOR_HISTORICAL_PUBLIC_JOBS : COLUMNS_FOR_HISTORICAL_JOBS;
        }

        setModelAndUpdateColumns(new ListTableModel(columns));
        setShowColumns(true);
        setStriped(!UIUtil.isUnderDarcula());
        setShowGrid(false);
        setAutoResizeMode(AUTO_RESIZE_OFF);
        getTableHeader().setReorderingAllowed(true);
        // Placeholder text shown while the table has no rows; refreshJobList and the loaders
        // overwrite it to report loading, emptiness or failure.
        getEmptyText().setText(IntelliJStudioBundle.get("job.list.table.indicator"));
        new TableSpeedSearch(this);
    }

    private void installPopupMenu() {
        CustomizationUtil.installPopupHandler(this, "JobExplorer.Popup", "JobExplorer.Popup");
    }

    /**
     * Routes ODPS project-change events to switchProject. The event only swaps the project and
     * maybe the filter; the table is reloaded only by a later refreshJobList.
     */
    private void subscribeMessages() {
        MessageBus bus = project.getMessageBus();
        MessageBusConnection connection = bus.connect();
        connection.subscribe(
                StudioActionTopics.ODPS_PROJECT,
                (OdpsProjectListener) this::switchProject
        );
    }

    private void installTableListener() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A left double-click opens job details. A single left click on a cell of the
                // selected column opens the URL of an HTML link in that cell's text, if one is
                // found.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    if (e.getClickCount() == 2) {
                        invokeJobDetailsOpenAction(e);
                    } else {
                        Point pt = e.getPoint();
                        int pointCol = columnAtPoint(pt);
                        int selectedCol = getSelectedColumn();

                        // Reads the value at the selected row and column, so the link is taken
                        // only when the clicked column is the selected one.
                        if (pointCol == selectedCol) {
                            int row = getSelectedRow();
                            Object object = getValueAt(row, selectedCol);
                            if (object != null) {
                                String url = StringUtil.getUrlFromHtmlLink(object.toString());
                                if (url != null) {
                                    BrowserUtil.browse(url);
                                }
                            }
                        }
                    }
                }
            }
        });

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter or Space opens job details for the keyboard selection, matching the
                // double-click.
                if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
                    invokeJobDetailsOpenAction(e);
                }
            }
        });
    }

    private void installStatisticsCollector() {
        // Counts a tool-window use each time the table is added to a displayed component
        // hierarchy, so it can fire more than once.
        addAncestorListener(new AncestorListenerAdapter() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.JOB_EXPLORER_OPEN_TOOL_WINDOW);
            }
        });
    }

    private void invokeJobDetailsOpenAction(InputEvent e) {
        ActionManager actionManager = ActionManager.getInstance();
        AnAction jobDetailsOpenAction = actionManager.getAction("Job.Details.Open");
        // Passing this table as the context component lets the action read the selection through
        // getData.
        actionManager.tryToExecute(jobDetailsOpenAction, e, this, "JobExplorer.ListTable", true);
    }

    @Nullable
    @Override
    public Object getData(String dataId) {
        if (StudioDataKeys.JOB_LIST_TABLE_VIEW.is(dataId)) {
            return this;
        } else if (StudioDataKeys.INSTANCE_INFO.is(dataId)) {
            // Looks up the server instance handle and caches it on the selected InstanceInfo
            // before returning it, so later readers find getInstanceRef already set when a project
            // was available.
            InstanceInfo selected = getSelectedObject();
            buildSdkInstance(selected);
            return selected;
        } else if (StudioDataKeys.PROJECT_INSTANCE.is(dataId)) {
            InstanceInfo selected = getSelectedObject();
            Instance instance = buildSdkInstance(selected);

            if (instance != null) {
                return new ProjectInstance(odpsProject, new SdkInstance(instance));
            }
        } else if (StudioDataKeys.JOB_DIFF.is(dataId)) {
            List<InstanceInfo> instanceInfos = getSelectedObjects();
            if (instanceInfos != null && instanceInfos.size() == 2) {
                Instance leftInstance = buildSdkInstance(instanceInfos.get(0));
                Instance rightInstance = buildSdkInstance(instanceInfos.get(1));
                if (leftInstance != null && rightInstance != null) {
                    return new ProjectInstance[]{
                            new ProjectInstance(odpsProject, new SdkInstance(leftInstance)),
                            new ProjectInstance(odpsProject, new SdkInstance(rightInstance))
                    };
                }
            }
        }

        return null;
    }

    /**
     * Lazily fetches and caches the instance handle. Rows from the history loader already carry
     * one from the iterator, while rows built from queueing info get it on first use. Without a
     * project and a cached handle the result is null.
     */
    private Instance buildSdkInstance(InstanceInfo instanceInfo) {
        if (instanceInfo != null) {
            Instance instanceRef = instanceInfo.getInstanceRef();

            if (instanceRef == null && odpsProject != null) {
                Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess(), false);
                // Looked up by the row's own project name and id, not by the selected project's
                // name.
                instanceRef = odps.instances().get(instanceInfo.getProjectName(), instanceInfo.getId());
                instanceInfo.setInstanceRef(instanceRef);
            }

            return instanceRef;
        } else {
            return null;
        }
    }

    public StudioOdpsProject getOdpsProject() {
        return odpsProject;
    }

    public JobFilter getJobFilter() {
        return filter;
    }

    /**
     * Stores the new project without reloading the table. The filter is reset only when the job
     * explorer setting asks for it; otherwise the previous filter carries over to the new project.
     */
    private void switchProject(OdpsProjectChangeEvent event) {
        odpsProject = event.getOdpsProject();
        if (StudioSettingsManager.getInstance().getStudioSettings().jobExplorerSettings.resetFilter) {
            resetFilter();
        }
    }

    /**
     * The lock covers only the reset. Loading starts only when a project is set, and the filter's
     * status picks the active or the history loader, matching the column set resetTable just
     * chose.
     */
    public void refreshJobList() {
        synchronized (this) {
            resetTable();
        }

        if (odpsProject != null) {
            getEmptyText().setText(IntelliJStudioBundle.get("job.list.table.empty"));
            if (filter.getStatus().isActiveOnly()) {
                loadActiveJobs();
            } else {
                loadHistoryJobs();
            }
        }
    }

    /**
     * Lists queued and running instances. Each one passes the server-side filter, then the
     * client-side match. Each match is inserted at row 0 on the event thread, so the last instance
     * the iterator returns ends up at the top.
     */
    private void loadActiveJobs() {
        String msg = IntelliJStudioBundle.get("job.list.table.loading.indicator",
                odpsProject.getProjectName(), "active");
        getEmptyText().setText(msg);
        setPaintBusy(true);
        ProgressManager.getInstance().run(new Task.Backgroundable(project, msg) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    _bgTasks.add(indicator);
                    Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess());
                    Iterator<Instance.InstanceQueueingInfo> iterator = odps.instances()
                            .iteratorQueueing(odpsProject.getProjectName(), filter.toInstanceFilter());
                    // The account name of the project's user lets filter.matches decide
                    // submitter-based conditions.
                    String me = InnerUserInfoService.getAccountName(odpsProject.getUser());
                    iterator.forEachRemaining(queueingInfo -> {
                        indicator.setText(IntelliJStudioBundle.get("job.list.table.loading.instance",
                                queueingInfo.getId()));
                        InstanceInfo instanceInfo = InstanceInfo.createFromQueuingInfo(queueingInfo);
                        instanceInfo.setEndpoint(odpsProject.getServiceProject().getEndpoint());

                        if (filter.matches(instanceInfo, me)) {
                            // After cancellation checkCanceled throws ProcessCanceledException,
                            // which stops the iteration and which doOnThrowable ignores.
                            indicator.checkCanceled();
                            ApplicationManager.getApplication().invokeLater(() ->
                                    getListTableModel().insertRow(0, instanceInfo));
                        }
                    });
                } catch (Throwable error) {
                    doOnThrowable(error);
                }
            }

            // Cancel and success both clear the busy marker and show the empty-table text.
            @Override
            public void onCancel() {
                doOnFinish();
            }

            @Override
            public void onSuccess() {
                doOnFinish();
            }

            private void doOnFinish() {
                setPaintBusy(false);
                getEmptyText().setText(IntelliJStudioBundle.get("job.list.table.empty"));
            }
        });
    }

    /**
     * Works in two phases: first it walks the instance iterator and starts one
     * RemoteProxy.syncInstanceInfo future per instance, then it waits on those futures in order
     * and inserts each match at row 0 on the event thread.
     */
    private void loadHistoryJobs() {
        String msg = IntelliJStudioBundle.get("job.list.table.loading.indicator",
                odpsProject.getProjectName(), "history");
        getEmptyText().setText(msg);
        setPaintBusy(true);
        ProgressManager.getInstance().run(new Task.Backgroundable(project, msg) {
            // Both settings are read once when the task object is created, so a change applies
            // from the next refresh on.
            private final int MAX = StudioSettingsManager.getInstance()
                    .getStudioSettings().jobExplorerSettings.maxInstances;
            private final boolean CACHE = StudioSettingsManager.getInstance()
                    .getStudioSettings().jobExplorerSettings.cacheHistoryInstance;

            private int itemCount = 0;
            // Futures not yet consumed; each is removed once handled, so the finally block cancels
            // only those left by an error or cancellation.
            private List<Future<InstanceInfo>> futureList = new ArrayList<>();

            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    _bgTasks.add(indicator);
                    Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess());
                    Iterator<Instance> iterator = odps.instances().iterator(odpsProject.getProjectName(),
                            filter.toInstanceFilter());

                    while (iterator.hasNext()) {
                        itemCount++;
                        // Example with MAX = 100: after 100 instances, a further hasNext() makes
                        // itemCount 101, which shows the warning and stops without calling next().
                        // With exactly 100 instances hasNext() is false and no warning appears.
                        if (itemCount > MAX) {
                            String warning = IntelliJStudioBundle.get("job.warning.exceedMaxJobAllowed", MAX);
                            StudioUIManager.getInstance().getUI().showWarnNotifications(
                                    IntelliJStudioBundle.get("warning"), warning, null, null);
                            break;
                        } else {
                            Instance instance = iterator.next();
                            indicator.checkCanceled();
                            InstanceInfo instanceInfo = new InstanceInfo();
                            instanceInfo.setId(instance.getId());
                            instanceInfo.setEndpoint(odpsProject.getServiceProject().getEndpoint());
                            instanceInfo.setProjectName(odpsProject.getProjectName());
                            instanceInfo.setInstanceRef(instance);
                            futureList.add(RemoteProxy.syncInstanceInfo(instanceInfo, CACHE));
                        }
                    }

                    Iterator<Future<InstanceInfo>> futureIterator = futureList.iterator();
                    String me = InnerUserInfoService.getAccountName(odpsProject.getUser());

                    while (futureIterator.hasNext()) {
                        indicator.checkCanceled();
                        Future<InstanceInfo> future = futureIterator.next();
                        // Blocks until that instance's details are synced; a failed sync arrives
                        // as an exception and ends the whole load through doOnThrowable.
                        InstanceInfo instanceInfo = future.get();

                        indicator.setText(IntelliJStudioBundle.get("job.list.table.loading.instance",
                                instanceInfo.getId()));

                        if (filter.matches(instanceInfo, me)) {
                            ApplicationManager.getApplication().invokeLater(() ->
                                    getListTableModel().insertRow(0, instanceInfo));
                        }

                        futureIterator.remove();
                    }
                } catch (Throwable t) {
                    doOnThrowable(t);
                } finally {
                    // cancel(false) stops futures that have not started and lets ones already
                    // running finish.
                    futureList.iterator().forEachRemaining(pending -> pending.cancel(false));
                }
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
                setPaintBusy(false);
                getEmptyText().setText(IntelliJStudioBundle.get("job.list.table.empty"));
            }
        });
    }

    /**
     * Cancellation is expected when a refresh or the user stops a loader, so it is dropped
     * silently; any other error marks the table as failed and is logged.
     */
    private void doOnThrowable(@NotNull Throwable t) {
        if (!(t instanceof ProcessCanceledException)) {
            getEmptyText().setText(IntelliJStudioBundle.get("job.list.table.failed"));
            LOG.error("list job failed", t);
        }
    }
}
