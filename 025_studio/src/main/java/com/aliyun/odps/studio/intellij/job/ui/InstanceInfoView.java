/*
 * Shows one job instance in a panel: a basic-info pane, plus tabs for the graph, source and other
 * views, which can be paired with a partner view so that two instances are compared side by side.
 * Two background loops poll the instance every five seconds and stop once it is terminated, is a
 * session, or is an offline instance. The basic-info loop fills the basic data and source text;
 * the detail loop replays a finished job or tracks a running one from stage progress. The loops
 * hand each result to the UI thread through invokeLater, and detail, summary, plan, result and
 * analysis tabs are created on first use. The shared completion flags and the fields for basic
 * data and task detail let a partner view read this instance's data and decide when to show the
 * comparison.
 */
package com.aliyun.odps.studio.intellij.job.ui;

import com.aliyun.odps.LogType;
import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.StudioLogger;
import com.aliyun.odps.studio.intellij.component.ui.DiffDialog;
import com.aliyun.odps.studio.intellij.component.ui.SuggestionAction;
import com.aliyun.odps.studio.intellij.ide.StudioDataKeys;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.job.manager.InstanceService;
import com.aliyun.odps.studio.intellij.job.manager.JobDiffPartner;
import com.aliyun.odps.studio.intellij.job.manager.OpenTableDetail;
import com.aliyun.odps.studio.intellij.job.ui.analysis.InstanceAnalysisPane;
import com.aliyun.odps.studio.intellij.job.ui.basic.InstanceBasicPane;
import com.aliyun.odps.studio.intellij.job.ui.detail.InstanceDetailPane;
import com.aliyun.odps.studio.intellij.job.ui.diff.JobMetricDiffView;
import com.aliyun.odps.studio.intellij.job.ui.diff.JobMetricView;
import com.aliyun.odps.studio.intellij.job.ui.result.InstanceResultPane;
import com.aliyun.odps.studio.intellij.job.ui.result.RunningResultView;
import com.aliyun.odps.studio.intellij.job.ui.tab.InstanceGraphPane;
import com.aliyun.odps.studio.intellij.job.ui.tab.InstancePlanPane;
import com.aliyun.odps.studio.intellij.job.ui.tab.InstanceSourcePane;
import com.aliyun.odps.studio.intellij.job.ui.tab.InstanceSummaryPane;
import com.aliyun.odps.studio.intellij.settings.JobConfigurableProvider;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.aliyun.odps.studio.job.analysis.AnalysisData;
import com.aliyun.odps.studio.job.detail.InstanceDebugUpdater;
import com.aliyun.odps.studio.job.graph.JobGraphParser;
import com.aliyun.odps.studio.job.graph.model.JobGraphData;
import com.aliyun.odps.studio.job.graph.model.JobGraphDataModel;
import com.aliyun.odps.studio.job.graph.model.ReplayingJobGraphDataModel;
import com.aliyun.odps.studio.job.graph.model.RunningJobGraphDataModel;
import com.aliyun.odps.studio.job.info.ExecutionPlanInfo;
import com.aliyun.odps.studio.job.info.FuxiJob;
import com.aliyun.odps.studio.job.info.InstanceBasicData;
import com.aliyun.odps.studio.job.info.OdpsTaskDetail;
import com.aliyun.odps.studio.job.info.PlanData;
import com.aliyun.odps.studio.job.info.ProjectInstance;
import com.aliyun.odps.studio.job.odps.AbstractOfflineInstanceEx;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.ResultEx;
import com.aliyun.odps.studio.job.odps.StageProgressEx;
import com.aliyun.odps.studio.job.odps.local.LocalInstance;
import com.aliyun.odps.studio.job.odps.server.OfflineLogviewInstance;
import com.aliyun.odps.studio.job.submit.StudioJobNodeProgress;
import com.aliyun.odps.studio.project.odps.Endpoint;
import com.aliyun.odps.studio.project.odps.StudioOdps;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.script.SqlPatternScanner;
import com.aliyun.odps.utils.StringUtils;
import com.google.common.collect.SetMultimap;
import com.intellij.diff.DiffRequestFactory;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ex.CheckboxAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.components.JBTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * Implements the partner contract itself, so two instances of this class can point at each other
 * and exchange data, tab switches and file diffs.
 */
public class InstanceInfoView extends JPanel implements InstanceActionListener, JobDiffPartner, DataProvider {

    /**
     * Looked up once from the studio manager when the class loads, and shared by every view.
     */
    private static final StudioLogger LOG = StudioManager.getInstance().getStudioLogger();

    private Project project;
    /**
     * The instance being shown; every load and toolbar action works on it.
     */
    private InstanceEx instanceEx;
    private StudioOdpsProject odpsProject;
    /**
     * Null when the view stands alone; otherwise the other view of a comparison, whose data is
     * passed to this view's panes for diffing.
     */
    private JobDiffPartner diffPartner;
    /**
     * Built in the constructor and filled in place by each basic-info load, so the same object is
     * read by the panes, the toolbar actions and the partner.
     */
    private InstanceBasicData basicData;
    /**
     * Replaced by each detail load; it stays null until the first successful fetch, and the
     * UI-thread tasks read it when they run rather than when they were queued.
     */
    private OdpsTaskDetail taskDetail;

    /**
     * Graph and source panes are built in init; the other tab panes stay null until a getOrCreate
     * method first needs them.
     */
    private InstanceGraphPane graphPane;
    private InstanceBasicPane basicPane;
    private InstanceDetailPane detailPane;
    private InstanceSourcePane sourcePane;
    private InstanceResultPane resultPane;
    private InstanceSummaryPane summaryPane;
    private InstancePlanPane instancePlanPane;
    private InstanceAnalysisPane analysisPane;
    private JBTabbedPane tabbedPane;

    private Splitter splitter;
    private SuggestionAction suggestionAction;
    private HyperlinkLabel textLink;
    /**
     * Created once per view; it watches for an SQL instance that finished without server detail so
     * that the detail can be rebuilt locally.
     */
    private SqlDdlAggregator sqlDdlAggregator;

    /**
     * Says which set of tabs a switch request targets: the view's own tabs, or the inner tabs of
     * the summary, plan or analysis pane.
     */
    public enum TabType {
        INFO,
        SUMMARY,
        PLAN,
        ANALYSIS
    }

    /**
     * Holds the last stage progress seen for a running task; its update result decides whether the
     * detail loop does any more work on a poll.
     */
    private StudioJobNodeProgress progress = new StudioJobNodeProgress();
    /**
     * Written by background threads and read both there and on the UI thread, which is why these
     * flags are volatile.
     */
    private volatile boolean sourceFetched = false;
    /**
     * Exposed to the partner, which waits for both sides to finish before it passes its own data
     * for comparison.
     */
    private volatile boolean basicCompleted = false;
    private volatile boolean detailCompleted = false;
    /**
     * Starts on and is switched by the toolbar checkbox; a session forces it off. While off, a
     * running job's graph still updates but the detail and analysis tabs are no longer refreshed.
     */
    private volatile boolean autoRefreshEnable = true;

    /**
     * Poll interval of the two loading loops, in milliseconds.
     */
    private static final int UPDATE_PERIOD = 5 * 1000;

    /**
     * Captured when each loop starts so dispose can cancel it; it stays null until the task
     * manager actually runs the task.
     */
    private ProgressIndicator basicIndicator;
    private ProgressIndicator detailIndicator;

    public InstanceInfoView(Project project, StudioOdpsProject odpsProject, InstanceEx instanceEx) {
        this.project = project;
        this.instanceEx = instanceEx;
        this.odpsProject = odpsProject;

        // The basic-data model exists before init, so the toolbar and panes built in init can read
        // it right away.
        this.basicData = InstanceUtil.createBasicDataModel(instanceEx, odpsProject);
        this.sqlDdlAggregator = new SqlDdlAggregator();
    }

    public void init() {
        init(null, null);
    }

    /**
     * Builds detail and graph data by compiling the SQL locally when the server returned no detail data.
     */
    class SqlDdlAggregator {
        private volatile String commandTxt;
        private volatile String taskType;
        private volatile boolean hasDetailData = true;
        /**
         * Makes sure only one local compile runs until reset is called, even if several setters
         * meet the condition at once.
         */
        private AtomicBoolean compileInfoGenerated = new AtomicBoolean(false);

        public void setCommandTxt(String commandTxt) {
            this.commandTxt = commandTxt;
            this.shouldGenDetailByLocalCompile();
        }

        public void setTaskType(String taskType) {
            this.taskType = taskType;
            this.shouldGenDetailByLocalCompile();
        }

        public void setHasDetailData(boolean hasDetailData) {
            this.hasDetailData = hasDetailData;
            this.shouldGenDetailByLocalCompile();
        }

        /**
         * Runs the local compile only when all three inputs agree: the server reported no detail,
         * the task type is exactly "SQL", and command text has arrived. Example: setCommandTxt is
         * called first, then setTaskType("SQL"), then setHasDetailData(false); only that last call
         * passes the test and wins the compare-and-set. A later call that also passes then fails
         * the compare-and-set and does nothing.
         */
        public void shouldGenDetailByLocalCompile() {
            if (!hasDetailData && "SQL".equals(taskType) && (null != commandTxt)
                    && compileInfoGenerated.compareAndSet(false, true)) {
                this.getInstanceDetailByLocalCompile(odpsProject, commandTxt);
            }
        }

        /**
         * Compiles and scans the SQL off the UI thread. Any failure, including a compile error, is
         * printed and dropped, so the view simply shows no local detail.
         */
        private void getInstanceDetailByLocalCompile(StudioOdpsProject odpsProject, String sqlText) {
            StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter("Async data loading") {
                @Override
                public void run(ProgressIndicator progressIndicator) {
                    StudioOdps studioOdps = odpsProject.getMeta();
                    StudioOdpsCompiler compiler = new StudioOdpsCompiler(studioOdps);
                    try {
                        compiler.compile(sqlText);
                        SqlPatternScanner scanner = new SqlPatternScanner(odpsProject);
                        // A null result from the visit, or a missing title or message, means the
                        // scan found nothing to show, and no tab is added.
                        Boolean result1 = scanner.visit(compiler.getAst(), null);
                        if (null != result1 && null != scanner.getTabMsg() && null != scanner.getTabTitle()) {
                            showDetailFromLocalCompile(scanner.getTabTitle(), scanner.getTabMsg());
                            // Only DDL statements also get a graph, built from the same title and
                            // message as the detail tab.
                            if (scanner.isDdl()) {
                                showGraphFromLocalCompile(scanner.getTabTitle(),
                                        scanner.getTabMsg(), sqlText);
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        }

        /**
         * Posted to the UI thread because it may create and insert the detail tab.
         */
        private void showDetailFromLocalCompile(String title, String ddlDetailInfo) {
            ApplicationManager.getApplication().invokeLater(()-> {
                getOrCreateDetailPane().createDetailPaneByLocalCompile(title, ddlDetailInfo);
            });
        }

        /**
         * Called from the background compile task, so the graph data is built here and only the
         * handoff to the graph pane runs on the UI thread. If the build fails, the error is logged
         * and shown in the graph pane in place of a graph.
         */
        private void showGraphFromLocalCompile(String title, String ddlDetailInfo, String sqlText) {
            try {
                JobGraphData jobGraphData = InstanceUtil.buildJobGraphData(basicData, title,
                        ddlDetailInfo, sqlText);
                ApplicationManager.getApplication().invokeLater(() -> {
                    graphPane.setJobGraphData(jobGraphData);
                });
            } catch (Exception e) {
                String errorMsg = StudioBundle.msg("jobExplorerView.potGraph.ddlGraph.failed.message",
                        e.getMessage());
                StudioManager.getInstance().getStudioLogger().warn(InstanceInfoView.class,
                        errorMsg, e);
                ApplicationManager.getApplication().invokeLater(() -> {
                    graphPane.setMessage(StudioBundle.msg("jobExplorerView.potGraph.label.error.msg", errorMsg));
                });
            }
        }

        /**
         * Clears only the run-once guard. The three inputs keep their values, so the next setter
         * call that meets the condition compiles again.
         */
        public void reset() {
            this.compileInfoGenerated.set(false);
        }
    }

    /**
     * When a partner is given, the caller's splitter is used and the basic pane becomes the first
     * tab, which moves the graph tab to index 1. Otherwise the view builds its own horizontal
     * splitter, with the basic pane on the left at 40% and the tabs on the right. This choice
     * fixes getGraphTabIndex and so where every lazily created tab lands.
     */
    public void init(JobDiffPartner diffPartner, Splitter splitter) {
        this.diffPartner = diffPartner;
        tabbedPane = new JBTabbedPane();
        tabbedPane.setBorder(BorderFactory.createEtchedBorder(0));
        // A zero minimum size lets the splitter shrink either side completely.
        tabbedPane.setMinimumSize(new Dimension(0, 0));
        basicPane = new InstanceBasicPane(basicData, this);
        basicPane.setMinimumSize(new Dimension(0, 0));
        JComponent centerComponent;
        if (diffPartner != null) {
            this.splitter = splitter;
            tabbedPane.add(StudioBundle.msg("jobExplorerView.basicView.title"), basicPane);
            centerComponent = tabbedPane;
        } else {
            this.splitter = new Splitter(false, 0.4f);
            this.splitter.setLayout(new BoxLayout(this.splitter, BoxLayout.X_AXIS));
            this.splitter.setFirstComponent(basicPane);
            this.splitter.setSecondComponent(tabbedPane);
            this.splitter.setResizeEnabled(true);
            this.splitter.setShowDividerIcon(true);
            centerComponent = this.splitter;
        }
        // Graph and source are the only tabs that always exist; the others appear once their data
        // arrives.
        graphPane = new InstanceGraphPane(this, instanceEx instanceof LocalInstance);
        sourcePane = new InstanceSourcePane(project, instanceEx.getId());
        tabbedPane.add(StudioBundle.msg("jobExplorerView.graphView.title"), graphPane);
        tabbedPane.add(StudioBundle.msg("jobExplorerView.sourceView.title"), sourcePane);

        tabbedPane.addChangeListener(e -> {
            tabChanged();
        });
        setLayout(new BorderLayout());
        add(createToolbar(centerComponent), BorderLayout.NORTH);
        add(centerComponent, BorderLayout.CENTER);

        // Both loops start at once and run independently; each stops on its own when the instance
        // is found to be finished.
        asyncLoadBasicData();
        asyncLoadTaskDetail();
    }

    /**
     * Lets IDE actions fired from this panel find which project and instance it shows; each
     * request gets a new ProjectInstance.
     */
    @Nullable
    @Override
    public Object getData(String dataId) {
        if (StudioDataKeys.PROJECT_INSTANCE.is(dataId)) {
            return new ProjectInstance(odpsProject, instanceEx);
        }
        return null;
    }

    /**
     * The arrow actions are bound to the splitter picked in init, so they move the divider of
     * either the view's own splitter or the caller's shared one.
     */
    private JComponent createToolbar(JComponent targetComponent) {
        DefaultActionGroup group = new DefaultActionGroup();
        DefaultActionGroup subGroup = new DefaultActionGroup();
        subGroup.add(InstanceService.buildLeftArrowAction(splitter));
        subGroup.add(InstanceService.buildRightArrowAction(splitter));
        subGroup.add(ActionManager.getInstance().getAction("Job.Diff.Group"));
        subGroup.addSeparator();
        group.add(subGroup);

        DefaultActionGroup taskCtlGroup = new DefaultActionGroup();
        taskCtlGroup.add(new AnAction("cancel", null, StudioManager.icons().CANCEL_INST()) {
            @Override
            public void actionPerformed(AnActionEvent e) {
                InstanceService.cancelInstance(instanceEx);
            }

            @Override
            public void update(AnActionEvent e) {
                // Re-evaluated on each toolbar update, so cancel is disabled as soon as a
                // basic-info load marks the instance terminated.
                e.getPresentation().setEnabled(!basicData.isTerminated());
            }
        });
        taskCtlGroup.add(new AnAction("refresh", null, StudioManager.icons().REFRESH_INST()) {
            @Override
            public void actionPerformed(AnActionEvent e) {
                // Reloads once on demand; it does not restart a polling loop that has already
                // stopped.
                refreshInstData();
            }
        });
        taskCtlGroup.addSeparator();
        group.add(taskCtlGroup);

        DefaultActionGroup logviewGroup = new DefaultActionGroup();
        logviewGroup.add(InstanceService.buildCopyLogviewAction(instanceEx, odpsProject.getProjectAccess()));
        logviewGroup.add(InstanceService.buildOpenLogviewAction(instanceEx, odpsProject.getProjectAccess()));
        logviewGroup.add(InstanceService.buildSaveJobAction(instanceEx));
        logviewGroup.addSeparator();
        group.add(logviewGroup);

        group.add(new CheckboxAction("Auto Refresh") {
            // Starts checked, matching autoRefreshEnable, and shows unchecked once that flag is
            // forced off.
            private boolean selected = true;
            @Override
            public boolean isSelected(AnActionEvent e) {
                // Shows checked only while both the user's choice and the shared flag are on, so a
                // session that forces the flag off also shows an unchecked box.
                return this.selected && autoRefreshEnable;
            }
            @Override
            public void setSelected(AnActionEvent e, boolean state) {
                this.selected = state;
                autoRefreshEnable = this.selected;
            }
            @Override
            public void update(AnActionEvent e) {
                super.update(e);
                // Greyed out for sessions, whose autoRefreshEnable is forced to false. A user
                // uncheck leaves it enabled so it can be checked again.
                e.getPresentation().setEnabled(!basicData.isSession());
            }
        });
        suggestionAction = new SuggestionAction();
        group.add(suggestionAction);

        // Targeting the center component gives the toolbar actions their data context from the
        // tabs or splitter instead of from the toolbar itself.
        ActionToolbar actionsToolbar = ActionManager.getInstance().createActionToolbar("JobDetail.Toolbar", group, true);
        actionsToolbar.setTargetComponent(targetComponent);

        // The link is built against this view and its partner; refreshTextLink then enables it
        // only for tabs that have a text or metrics view.
        textLink = InstanceService.buildTextLink(this, diffPartner);
        refreshTextLink();

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        topPanel.add(actionsToolbar.getComponent());
        topPanel.add(Box.createHorizontalGlue());
        topPanel.add(textLink);

        return topPanel;
    }

    /**
     * Called on every tab selection change, including the ones made by inserting lazy tabs and by
     * partner-driven switches.
     */
    private void tabChanged() {
        refreshTextLink();

        // Each tab is compared by identity with a pane field; a pane not yet created is null and
        // can't equal the selected component.
        Component selectedComponent = tabbedPane.getSelectedComponent();
        if (selectedComponent == graphPane) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(
                    ModuleType.JOB_EXPLORER_SELECT_GRAPH_TAB);
        } else if (selectedComponent == detailPane) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(
                    ModuleType.JOB_EXPLORER_SELECT_DETAIL_TAB);
        } else if (selectedComponent == sourcePane) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(
                    ModuleType.JOB_EXPLORER_SELECT_SOURCE_XML_TAB);
        } else if (selectedComponent == summaryPane) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(
                    ModuleType.JOB_EXPLORER_SELECT_SUMMARY_TAB);
        } else if (selectedComponent == resultPane) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(
                    ModuleType.JOB_EXPLORER_SELECT_RESULT_TAB);
        } else if (selectedComponent == instancePlanPane) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(
                    ModuleType.JOB_EXPLORER_SELECT_PLAN_TAB);
        } else if (selectedComponent == analysisPane) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(
                    ModuleType.JOB_EXPLORER_SELECT_ANALYSIS_TAB);
        }

        // Makes the partner select the tab with the same title, which works because both views
        // build their tabs with the same titles.
        if (diffPartner != null) {
            int tabIndex = tabbedPane.getSelectedIndex();
            if (tabIndex >= 0) {
                String tabName = tabbedPane.getTitleAt(tabIndex);
                diffPartner.switchToTab(TabType.INFO, tabName);
            }
        }
    }

    /**
     * The analysis tab is left out of this list, so the link is disabled while it is selected.
     */
    private void refreshTextLink() {
        Component selectedComponent = tabbedPane.getSelectedComponent();
        textLink.setEnabled(selectedComponent == graphPane
                || selectedComponent == detailPane
                || selectedComponent == sourcePane
                || selectedComponent == summaryPane
                || selectedComponent == instancePlanPane
                || selectedComponent == resultPane);
    }

    /**
     * True for a terminated instance, a session, or an offline instance; in the last two cases no
     * further polling is needed. It reads the basic data as last loaded, so its answer can lag one
     * poll behind the server.
     */
    private boolean workCompleted() {
        return basicData.isTerminated()
                || basicData.isSession()
                || (instanceEx instanceof AbstractOfflineInstanceEx);
    }

    /**
     * Loops until loadBasicInfo reports completion or the indicator is cancelled. An interrupt
     * during the sleep cancels the indicator, and the loop exits on its next check.
     */
    private void asyncLoadBasicData() {
        StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter("Async load basic info for instance " + instanceEx.getId()) {
            @Override
            public void run(ProgressIndicator pi) {
                basicIndicator = pi;
                while (!pi.isCanceled()) {
                    boolean completed = loadBasicInfo();
                    if (completed) {
                        break;
                    }
                    try {
                        Thread.sleep(UPDATE_PERIOD);
                    } catch (InterruptedException e) {
                        pi.cancel();
                    }
                }
            }
        });
    }

    /**
     * Same polling pattern as the basic-info loop, driven by loadTaskDetail's result.
     */
    private void asyncLoadTaskDetail() {
        StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter("Async load task detail for instance " + instanceEx.getId()) {
            @Override
            public void run(ProgressIndicator pi) {
                detailIndicator = pi;
                while (!pi.isCanceled()) {
                    boolean completed = loadTaskDetail();
                    if (completed) {
                        break;
                    }
                    try {
                        Thread.sleep(UPDATE_PERIOD);
                    } catch (InterruptedException e) {
                        pi.cancel();
                    }
                }
            }
        });
    }

    /**
     * The completion flag is read before the reload, so once termination shows up in the data this
     * still returns false, and the loop makes one more load that picks up the final state. A
     * failed load is logged, and the flag computed before it is returned unchanged.
     */
    private boolean loadBasicInfo() {
        try {
            basicCompleted = workCompleted();
            InstanceUtil.loadInstanceBasicData(basicData, instanceEx);
            // Reads the source only on the first pass, because script and XML do not change while
            // polling.
            fetchSourceIfNecessary();
            // The UI update is queued after every pass, failed ones included only if the failure
            // came after the basic data was loaded.
            ApplicationManager.getApplication().invokeLater(() -> updateBasicData(basicData));
        } catch (Exception e) {
            LOG.warn(InstanceInfoView.class, "loadBasicInfo failed", e);
        }

        return basicCompleted;
    }

    /**
     * Returns the completion state read at entry, even when the load throws, so a failing load of
     * a finished instance still ends the loop after the error is shown.
     */
    private boolean loadTaskDetail() {
        boolean completed = workCompleted();
        try {
            if (completed) {
                // Offline and local instances carry their own detail; any other finished instance
                // is fetched from the server.
                if (instanceEx instanceof OfflineLogviewInstance) {
                    taskDetail = ((OfflineLogviewInstance) instanceEx).getTaskDetail();
                } else if (instanceEx instanceof LocalInstance) {
                    taskDetail = ((LocalInstance) instanceEx).getTaskDetail();
                } else {
                    taskDetail = InstanceUtil.loadInstanceDetail2FromServer(instanceEx);
                }
                // Set before the panes are updated, so the queued updateTaskDetail can already see
                // this side as complete when it checks the partner.
                detailCompleted = true;
                if (taskDetail != null) {
                    updateTaskDetail(taskDetail);
                    // A terminated instance is replayed as "TERMINATED" whatever its raw status
                    // text; otherwise the current status is passed through.
                    String instStatus = basicData.isTerminated() ? "TERMINATED" : basicData.getStatus();
                    JobGraphDataModel jobGraphDataModel
                            = new ReplayingJobGraphDataModel(taskDetail, instStatus, basicData.isSession());
                    setJobGraphData(jobGraphDataModel);

                    setSessionQuery(taskDetail.getJobs());
                    updatePhaseDetailData(taskDetail.getJobs());
                    setSummary(taskDetail.getSummary(), taskDetail.getJsonSummary());
                    setPlan(taskDetail.getExcPlan());

                    // The output-table list is shown only when the outputs contain a table sink.
                    if (InstanceUtil.hasTableSink(taskDetail.getOutputs())) {
                        setTableListResult(InstanceUtil.buildOutputTable(taskDetail.getOutputs()));
                    }

                    setTimelineAndScatterData(taskDetail.getJobs());
                }
                // load instance result
                loadInstanceResult();
                ApplicationManager.getApplication().invokeLater(this::refreshTextLink);
            } else {
                // Running path: with no task name yet, nothing happens until a later poll.
                String taskName = basicData.getTaskName();
                if (StringUtil.isNotBlank(taskName)) {
                    List<StageProgressEx> progressList = instanceEx.getTaskProgress(taskName);
                    boolean updated = progress.update(progressList);
                    // Work happens only when the stage progress changed since the last poll, which
                    // avoids refetching detail for an idle job.
                    if (updated) {
                        // Detail is fetched while none has been loaded or it has no jobs, whatever
                        // the checkbox says, so the graph gets its first data. After that it is
                        // refetched only while auto refresh is on.
                        if (null == taskDetail
                                || CollectionsUtil.isEmpty(taskDetail.getJobs())
                                || autoRefreshEnable) {
                            taskDetail = InstanceUtil.loadInstanceDetail2FromServer(instanceEx);
                        }
                        if (taskDetail != null) {
                            // The running model combines the newest stage progress with the job
                            // list of the last fetched detail.
                            JobGraphDataModel jobGraphDataModel = new RunningJobGraphDataModel(progress, taskDetail.getJobs());
                            setJobGraphData(jobGraphDataModel);
                            if (autoRefreshEnable) {
                                updatePhaseDetailData(taskDetail.getJobs());
                                setTimelineAndScatterData(taskDetail.getJobs());
                            }
                        }
                    }
                }
            }
            // Triggers the empty-detail path, which can start a local SQL compile through the
            // aggregator.
            if (completed && null == taskDetail) {
                handleEmptyTaskDetail();
            }
        } catch (Throwable e) {
            LOG.warn(InstanceInfoView.class, "loadTaskDetail failed", e);
            // Shows the failure in the graph pane rather than leaving it blank.
            setLoadInstanceDetailDataException(e);
        }
        return completed;
    }

    /**
     * The flag is set in finally, so a failed fetch is logged once and never retried.
     */
    private void fetchSourceIfNecessary() {
        if (!sourceFetched) {
            try {
                basicData.setCommandText(InstanceUtil.getScriptFromInstance(instanceEx));
                basicData.setSourceXml(instanceEx.getSourceXml());
                // The values are read back from basicData on the UI thread and passed to
                // setSourceData.
                ApplicationManager.getApplication().invokeLater(() -> {
                    setSourceData(basicData.getCommandText(), basicData.getSourceXml());
                });
            } catch (Exception e) {
                LOG.warn(InstanceInfoView.class, "getSourceXml fail", e);
            } finally {
                sourceFetched = true;
            }
        }
    }

    /**
     * Sessions have no single task result, so none is loaded for them.
     */
    private void loadInstanceResult() {
        if (basicData.isSession()) {
            return;
        }
        // Copying is allowed for a public-cloud endpoint, or when the project has no proxy
        // endpoint set.
        boolean enableCopy = Endpoint.isPublicCloud(instanceEx.getEndPoint())
                || StringUtils.isBlank(odpsProject.getProjectAccess().getProxyEndPoint());
        try {
            String taskName = instanceEx.getTaskName();
            if (StringUtil.isNotBlank(taskName)) {
                ResultEx runResult = instanceEx.getTaskResultsWithFormat().get(taskName);
                RunningResultView resultView = new RunningResultView(project);
                // The result tab is created only when the view reports that it could render the
                // result.
                boolean result = resultView.show(runResult, enableCopy);
                if (result) {
                    setCSVResult(resultView);
                }
            }
        } catch (Exception e) {
            LOG.warn(InstanceInfoView.class, "load instance result fail", e);
            // A failure is shown as a message in the result tab, so that tab is created even when
            // the load fails.
            setMessage("load instance result fail", e.getMessage());
        }
    }

    /**
     * Runs on the UI thread. The command text goes to the aggregator even when blank, because it
     * may be the last input the local-compile check is waiting for.
     */
    private void setSourceData(String commandText, String sourceXml) {
        sqlDdlAggregator.setCommandTxt(commandText);
        if (StringUtil.isNotBlank(sourceXml)) {
            sourcePane.setSourceXml(sourceXml);
        }
        // Sessions do not show their command text here; setSessionQuery shows a per-query picker
        // in its place.
        if (StringUtil.isNotBlank(commandText) && !basicData.isSession()) {
            sourcePane.setCommandText(odpsProject, basicData.getTaskType(), commandText);
        }
    }

    /**
     * This and the next two helpers all post to the UI thread, because the result tab may be
     * created and inserted on first use.
     */
    private void setTableListResult(SetMultimap<String, String> tableNames) {
        ApplicationManager.getApplication().invokeLater(() -> {
            getOrCreateResultPane().setOutputTableResult(tableNames);
        });
    }

    private void setCSVResult(RunningResultView resultView) {
        ApplicationManager.getApplication().invokeLater(() -> {
            getOrCreateResultPane().setCsvResult(resultView);
        });
    }

    private void setMessage(String title, String msg) {
        ApplicationManager.getApplication().invokeLater(() -> {
            getOrCreateResultPane().setMessageResult(title, msg);
        });
    }

    /**
     * Clears both completion flags, so the partner stops comparing until this side reloads. The
     * one-off task then reruns both loads in order, basic first, so that the detail load sees the
     * fresh status.
     */
    private void refreshInstData() {
        basicCompleted = false;
        detailCompleted = false;
        StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter("refresh data for instance " + instanceEx.getId()) {
            @Override
            public void run(ProgressIndicator progressIndicator) {
                // Lets the local compile run again on the reloaded data if the detail is still
                // missing.
                sqlDdlAggregator.reset();
                loadBasicInfo();
                loadTaskDetail();
            }
        });
    }

    /**
     * Sessions never get a summary tab; other instances get one when either form of summary text
     * is present.
     */
    private void setSummary(String summary, String jsonSummary) {
        if (!basicData.isSession() && (StringUtil.isNotBlank(summary)
                || StringUtil.isNotBlank(jsonSummary))) {
            ApplicationManager.getApplication().invokeLater(()-> {
                getOrCreateSummaryPanel().refresh(summary, jsonSummary);
            });
        }
    }

    /**
     * For a session, builds one entry for each pair of a plan and a job with the same name, in
     * plan order, and empties the plain command text. Example: plans [q1, q2] and jobs [q2] give a
     * single entry, q2 with its query.
     */
    private void setSessionQuery(List<FuxiJob> fuxiJobs) {
        if (!basicData.isSession()) {
            return;
        }
        ApplicationManager.getApplication().invokeLater(() -> {
            sourcePane.setCommandText(odpsProject, basicData.getTaskType(), "");
            List<InstanceSourcePane.SessionQueryData> queryDatas = new ArrayList<>();
            // Reads the taskDetail field when the UI task runs, so it uses whichever detail was
            // loaded last.
            for (PlanData planData : taskDetail.getPlans()) {
                for (FuxiJob fuxiJob : fuxiJobs) {
                    if (planData.getJobName().equals(fuxiJob.getName())) {
                        queryDatas.add(new InstanceSourcePane.SessionQueryData(planData.getJobName(), planData.getQuery()));
                    }
                }
            }
            sourcePane.setSwitchCombobox(queryDatas);
        });
    }

    /**
     * Runs on the UI thread after each basic-info load, and feeds the task type to the aggregator.
     */
    private void updateBasicData(InstanceBasicData data) {
        sqlDdlAggregator.setTaskType(data.getTaskType());
        InstanceBasicData partnerData = null;
        // Partner data is used only once both sides are complete; until then the pane shows this
        // instance alone.
        if (basicCompleted && diffPartner != null && diffPartner.isBasicCompleted()) {
            partnerData = diffPartner.getBasicData();
        }
        basicPane.updateBasicData(data, partnerData);

        // A session turns auto refresh off for good and shows its suggestion message.
        if (basicData.isSession()) {
            autoRefreshEnable = false;
            suggestionAction.setDisplayMessage(StudioBundle.msg("jobExplorerView.menu.action.suggestion.label"));
        }
        // Sends this side's data back so the partner's pane can show the same comparison the other
        // way round.
        if (partnerData != null) {
            diffPartner.partnerDataChanged(data);
        }
    }

    /**
     * Mirrors updateBasicData for task detail, using the detail completion flags; the whole update
     * runs on the UI thread.
     */
    private void updateTaskDetail(OdpsTaskDetail taskDetail) {
        ApplicationManager.getApplication().invokeLater(()-> {
            OdpsTaskDetail partnerData = null;
            if (detailCompleted && diffPartner != null && diffPartner.isDetailCompleted()) {
                partnerData = diffPartner.getTaskDetail();
            }
            basicPane.updateTaskDetail(taskDetail, partnerData);
            if (partnerData != null) {
                diffPartner.partnerDataChanged(taskDetail);
            }
        });
    }

    /**
     * Skips a missing or empty job list, so the detail tab is not created with nothing to show.
     */
    private void updatePhaseDetailData(List<FuxiJob> jobs) {
        if (!CollectionsUtil.isNotEmpty(jobs)) {
            return;
        }
        ApplicationManager.getApplication().invokeLater(()-> {
            getOrCreateDetailPane().refreshDetail(jobs);
        });
    }

    /**
     * The analysis data is built on the calling thread; only creating the pane and refreshing it
     * run on the UI thread.
     */
    private void setTimelineAndScatterData(List<FuxiJob> jobs) {
        AnalysisData analysisData = InstanceUtil.buildAnalysisData(basicData, instanceEx, jobs);

        ApplicationManager.getApplication().invokeLater(()-> {
            InstanceAnalysisPane analysisPane = getOrCreateAnalysisPane();
            analysisPane.refresh(analysisData);
        });
    }

    /**
     * A plan tab is added only for non-session instances whose plan reports data.
     */
    private void setPlan(ExecutionPlanInfo exePlan) {
        if (!basicData.isSession() && null != exePlan && exePlan.hasData()) {
            ApplicationManager.getApplication().invokeLater(()-> {
                getOrCreatePlanPanel().refresh(exePlan);
            });
        }
    }

    /**
     * An out-of-memory error is shown with its own bundle message. For any other error the message
     * of its direct cause is preferred, when there is one, over the wrapper's message.
     */
    private void setLoadInstanceDetailDataException(Throwable failedException) {
        ApplicationManager.getApplication().invokeLater(()-> {
            if (null != failedException) {
                String errorMsg = failedException.getMessage();
                if (failedException instanceof OutOfMemoryError) {
                    errorMsg = StudioBundle.msg("jobExplorerView.potGraph.outOfMemoryError.msg",
                            failedException.getMessage());
                } else {
                    if (null != failedException.getCause()) {
                        errorMsg = failedException.getCause().getMessage();
                    }
                }
                graphPane.setMessage(StudioBundle.msg("jobExplorerView.potGraph.label.error.msg", errorMsg));
            }
        });
    }

    /**
     * Runs on the UI thread. Marking the detail missing may start the local compile, if the task
     * type and command text are already known.
     */
    private void handleEmptyTaskDetail() {
        ApplicationManager.getApplication().invokeLater(()-> {
            graphPane.setMessage(StudioBundle.msg("jobExplorerView.potGraph.message.successWithNoData"));
            this.sqlDdlAggregator.setHasDetailData(false);
        });
    }

    /**
     * Reads plans from the taskDetail field, so that field must already hold the detail the model
     * was built from. If the parser finds no job nodes, the graph pane gets null and the method
     * stops.
     */
    private void setJobGraphData(JobGraphDataModel jobGraphDataModel) {
        JobGraphParser jobGraphParser = new JobGraphParser(taskDetail.getPlans(), jobGraphDataModel);
        if (CollectionsUtil.isEmpty(jobGraphParser.getFuxiJobNodes())) {
            LOG.warn(InstanceInfoView.class, "Job graph data is empty.");
            ApplicationManager.getApplication().invokeLater(()-> {
                graphPane.setJobGraphData(null);
            });
            return;
        }

        JobGraphData jobGraphData = new JobGraphData();
        jobGraphData.setStatus(jobGraphDataModel.getStatus());
        jobGraphData.setInstanceStartTime(instanceEx.getStartTime().getTime());
        Date instanceEndTime = instanceEx.getEndTime();
        // A missing or non-positive end time becomes 0, which is what a running instance gets.
        // Example: an end time at the epoch, with getTime() 0, is stored as 0; a real end time
        // keeps its milliseconds.
        jobGraphData.setInstanceEndTime((null == instanceEndTime || instanceEndTime.getTime() <= 0) ? 0 : instanceEndTime.getTime());
        jobGraphData.setFuxiJobGraphDatas(jobGraphParser.getFuxiJobNodes());
        jobGraphData.setFuxiJobEdges(jobGraphParser.getFuxiJobEdges());
        jobGraphData.setFuxiJobs(jobGraphDataModel.getFuxiJobs());
        ApplicationManager.getApplication().invokeLater(()-> {
            graphPane.setJobGraphData(jobGraphData);
        });
    }

    /**
     * Lazy tabs are placed at a fixed offset from the graph tab when enough tabs exist, and
     * appended otherwise, so their final order depends on which were created first. Example with
     * no partner: tabs start as graph(0), source(1). Analysis goes in at 1, giving three tabs;
     * detail's target 3 is not below the count of 3, so detail is appended at the end.
     */
    private InstanceDetailPane getOrCreateDetailPane() {
        if (detailPane == null) {
            detailPane = new InstanceDetailPane(this);
            int tabIndex = getGraphTabIndex() + 3;
            String title = StudioBundle.msg("jobExplorerView.detailView.title");
            if (tabbedPane.getTabCount() > tabIndex) {
                tabbedPane.insertTab(title, null, detailPane, null, tabIndex);
            } else {
                tabbedPane.add(title, detailPane);
            }
        }
        return detailPane;
    }

    private InstanceSummaryPane getOrCreateSummaryPanel() {
        if (summaryPane == null) {
            summaryPane = new InstanceSummaryPane(project, instanceEx.getId(), diffPartner);
            int tabIndex = getGraphTabIndex() + 4;
            String title = StudioBundle.msg("jobEditor.tab.summary");
            if (tabbedPane.getTabCount() > tabIndex) {
                tabbedPane.insertTab(title, null, summaryPane, null, tabIndex);
            } else {
                tabbedPane.add(title, summaryPane);
            }
        }
        return summaryPane;
    }

    private InstancePlanPane getOrCreatePlanPanel() {
        if (instancePlanPane == null) {
            instancePlanPane = new InstancePlanPane(project, instanceEx.getId(), diffPartner);
            int tabIndex = getGraphTabIndex() + 5;
            String title = StudioBundle.msg("jobEditor.tab.plan");
            if (tabbedPane.getTabCount() > tabIndex) {
                tabbedPane.insertTab(title, null, instancePlanPane, null, tabIndex);
            } else {
                tabbedPane.add(title, instancePlanPane);
            }
        }
        return instancePlanPane;
    }

    private InstanceResultPane getOrCreateResultPane() {
        if (resultPane == null) {
            resultPane = new InstanceResultPane(project, this);
            int tabIndex = getGraphTabIndex() + 6;
            String title = StudioBundle.msg("jobEditor.tab.result");
            if (tabbedPane.getTabCount() > tabIndex) {
                tabbedPane.insertTab(title, null, resultPane, null, tabIndex);
            } else {
                tabbedPane.add(title, resultPane);
            }
        }
        return resultPane;
    }

    /**
     * The analysis tab is always inserted right after the graph tab, whatever other tabs exist at
     * that moment.
     */
    private InstanceAnalysisPane getOrCreateAnalysisPane() {
        if (null == analysisPane) {
            analysisPane = new InstanceAnalysisPane(this, diffPartner);
            int tabIndex = getGraphTabIndex() + 1;
            tabbedPane.insertTab(StudioBundle.msg("jobExplorerView.analysisView.title"),
                    null, analysisPane, null, tabIndex);
        }
        return analysisPane;
    }

    /**
     * With a partner, the basic pane occupies tab 0, which moves the graph tab to index 1.
     */
    private int getGraphTabIndex() {
        return diffPartner == null ? 0 : 1;
    }

    /**
     * Disposes only the panes that were created and cancels both loops. A loop sleeping at that
     * moment exits on its next cancellation check.
     */
    public void dispose() {
        if (summaryPane != null) {
            summaryPane.dispose();
        }
        if (instancePlanPane != null) {
            instancePlanPane.dispose();
        }
        if (sourcePane != null) {
            sourcePane.dispose();
        }
        if (basicIndicator != null && !basicIndicator.isCanceled()) {
            basicIndicator.cancel();
        }
        if (detailIndicator != null && !detailIndicator.isCanceled()) {
            detailIndicator.cancel();
        }
        if (graphPane != null) {
            graphPane.dispose();
        }
        if (analysisPane != null) {
            analysisPane.dispose();
        }
    }

    /**
     * Runs on the UI thread. INFO selects one of this view's own tabs by title; the other types go
     * to the inner tabs of the summary, plan or analysis pane. A request for a pane not yet
     * created is ignored.
     */
    @Override
    public void switchToTab(TabType tabType, String tabName) {
        ApplicationManager.getApplication().invokeLater(() -> {
            switch (tabType) {
                case INFO:
                    InstanceService.switchTab(tabbedPane, tabName);
                    break;
                case SUMMARY:
                    if (summaryPane != null) {
                        summaryPane.switchToTab(tabName);
                    }
                    break;
                case PLAN:
                    if (instancePlanPane != null) {
                        instancePlanPane.switchToTab(tabName);
                    }
                    break;
                case ANALYSIS:
                    if (analysisPane != null) {
                        analysisPane.switchToTab(tabName);
                    }
                    break;
            }
        });
    }

    /**
     * Read by the partner from its own thread or the UI thread; the volatile flag makes the latest
     * value visible to it.
     */
    @Override
    public boolean isBasicCompleted() {
        return basicCompleted;
    }

    @Override
    public boolean isDetailCompleted() {
        return detailCompleted;
    }

    @Override
    public InstanceBasicData getBasicData() {
        return basicData;
    }

    @Override
    public OdpsTaskDetail getTaskDetail() {
        return taskDetail;
    }

    /**
     * Returns the file behind the selected tab, used for text views and diffs. The graph and
     * analysis tabs have no file and yield null.
     */
    @Override
    public VirtualFile getVirtualFile() {
        Component selectedComponent = tabbedPane.getSelectedComponent();
        if (selectedComponent == detailPane) {
            return detailPane.getVirtualFile();
        } else if (selectedComponent == sourcePane) {
            return sourcePane.getVirtualFile();
        } else if (selectedComponent == summaryPane) {
            return summaryPane.getVirtualFile();
        } else if (selectedComponent == instancePlanPane) {
            return instancePlanPane.getVirtualFile();
        } else if (selectedComponent == resultPane) {
            return resultPane.getVirtualFile();
        }
        return null;
    }

    /**
     * On the graph tab, opens a 1000 by 500 metrics dialog that diffs against the partner when
     * both sides have jobs, and otherwise shows this instance alone. On other tabs, opens the
     * selected tab's file in an editor dialog, or in a diff against the partner's selected file.
     */
    @Override
    public void textView() {
        Component selectedComponent = tabbedPane.getSelectedComponent();
        if (selectedComponent == graphPane) {
            // Nothing opens until the task detail with its jobs has loaded.
            if (taskDetail != null && CollectionsUtil.isNotEmpty(taskDetail.getJobs())) {
                String title;
                JPanel panel;
                if (diffPartner != null && diffPartner.getTaskDetail() != null
                        && CollectionsUtil.isNotEmpty(diffPartner.getTaskDetail().getJobs())) {
                    title = instanceEx.getId() + " vs " + diffPartner.getBasicData().getId() + " diff";
                    panel = new JobMetricDiffView(taskDetail.getJobs(), diffPartner.getTaskDetail().getJobs());
                } else {
                    title = instanceEx.getId() + " view";
                    panel = new JobMetricView(taskDetail.getJobs(), false);
                }
                Dimension dimension = new Dimension(1000, 500);
                panel.setPreferredSize(dimension);
                DialogBuilder dialog = new DialogBuilder().title(title).centerPanel(panel);
                dialog.removeAllActions();
                dialog.addOkAction();
                dialog.setHelpId(StudioHelpManagerImpl.HelpID.JOB_DETAIL.getHelpId());
                dialog.showNotModal();
            }
        } else {
            VirtualFile virtualFile = getVirtualFile();
            if (virtualFile != null) {
                if (diffPartner == null) {
                    String title = String.format("%s text view", virtualFile.getName());
                    TextEditor textEditor = InstanceService.createEditor(project, virtualFile);
                    InstanceService.showEditorDialog(title, textEditor);
                } else {
                    new DiffDialog() {
                        @Override
                        public DiffRequest getDiffRequest() {
                            // Both files are looked up when the diff is requested; the tab sync in
                            // tabChanged normally keeps both sides on the same tab.
                            return DiffRequestFactory.getInstance()
                                    .createFromFiles(project, InstanceInfoView.this.getVirtualFile(), diffPartner.getVirtualFile());
                        }
                        @Override
                        public Project getProject() {
                            return project;
                        }
                    }.show();
                }
            }
        }
    }

    /**
     * Called by the partner after its own load, so this pane redraws its own data against the
     * partner's.
     */
    @Override
    public void partnerDataChanged(InstanceBasicData partnerData) {
        basicPane.updateBasicData(basicData, partnerData);
    }

    @Override
    public void partnerDataChanged(OdpsTaskDetail partnerData) {
        basicPane.updateTaskDetail(taskDetail, partnerData);
    }

    @Override
    public void debugFuxiInstance(String logId) {
        InstanceService.debugFuxiInstance(project, instanceEx, logId);
    }

    @Override
    public void asyncUpdateDebugProfileInfo(LogType logType, String logId, InstanceDebugUpdater source) {
        InstanceService.asyncUpdateDebugProfileInfo(project, instanceEx, logType, logId, source);
    }

    @Override
    public void showTableDetail(String tableName, Set<String> partitions) {
        InstanceService.showTableDetail(project, tableName, partitions, odpsProject);
    }

    /**
     * Both navigation methods select the detail tab and then the Fuxi item, on the UI thread
     * because they are called from panes.
     */
    @Override
    public void openFuxiInstanceDetail(String fuxiJobId, String fuxiTaskId, String fuxiInstId) {
        ApplicationManager.getApplication().invokeLater(() -> {
            tabbedPane.setSelectedComponent(detailPane);
            detailPane.selectFuxiInstance(fuxiJobId, fuxiTaskId, fuxiInstId);
        });
    }

    @Override
    public void openFuxiTaskDetail(String fuxiJobId, String fuxiTaskId) {
        ApplicationManager.getApplication().invokeLater(() -> {
            tabbedPane.setSelectedComponent(detailPane);
            detailPane.selectFuxiTask(fuxiJobId, fuxiTaskId);
        });
    }

    @Override
    public void openTableFromGraph(String projectName, String tableName, List<String> partitionSpecList) {
        new OpenTableDetail(project, projectName, tableName, partitionSpecList).showTableDetail(odpsProject);
    }

    /**
     * Selects the tab by the same bundle title that init used to create it.
     */
    @Override
    public void switchToSourceTab() {
        switchToTab(TabType.INFO, StudioBundle.msg("jobExplorerView.sourceView.title"));
    }

    /**
     * Works only once the result tab exists, because tabs are switched by title.
     */
    @Override
    public void switchToResultTab() {
        switchToTab(TabType.INFO, StudioBundle.msg("jobEditor.tab.result"));
    }

    @Override
    public String getClusterName() {
        return basicData.getClusterName();
    }

    @Override
    public InstanceEx getInstance() {
        return instanceEx;
    }

    /**
     * Opened non-modally on the UI thread, showing the job settings page by its display name.
     */
    @Override
    public void openJobConfigPane() {
        ApplicationManager.getApplication().invokeLater(
                () -> ShowSettingsUtil.getInstance().showSettingsDialog(
                        project, JobConfigurableProvider.DISPLAY_NAME),
                ModalityState.NON_MODAL);
    }
}
