/*
 * Hosts the project explorer tree in an IntelliJ tool window and carries out the explorer's UI
 * actions. The constructor creates a ProjectExplorer and passes this window to it as its
 * ProjectExplorerUIAction, so the explorer's tree and menus call back into the methods here to
 * open editors, dialogs, consoles and background jobs. To add projects from the base service, the
 * code first makes sure a studio user is logged in. It then fetches that user's projects or
 * regions asynchronously and shows a selection dialog; on OK, each checked project becomes a
 * StudioOdpsProject and is added to the explorer. Remote work such as table lookup and truncation
 * runs in Task.Backgroundable jobs, and the results return to the UI thread through invokeLater
 * before files open or messages appear.
 */
package com.aliyun.odps.studio.intellij.project.ui;

import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.studio.account.AccountChangeListener;
import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.account.OdpsAccess;
import com.aliyun.odps.studio.account.OdpsAccount;
import com.aliyun.odps.studio.account.StudioUserAccount;
import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.account.model.LoginType;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.development.TruncateTablePanel;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.RegionInfo;
import com.aliyun.odps.studio.integration.base.service.TenantService;
import com.aliyun.odps.studio.integration.terminal.TerminalUtils;
import com.aliyun.odps.studio.intellij.component.control.ActionAdapter;
import com.aliyun.odps.studio.intellij.component.ui.IntelliJStudioUI;
import com.aliyun.odps.studio.intellij.component.ui.OdpsStudioController;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ResourceEditorUtil;
import com.aliyun.odps.studio.intellij.ddlbuilder.DdlAlterPanel;
import com.aliyun.odps.studio.intellij.ddlbuilder.DdlCreatePanel;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.integration.account.StudioLoginAction;
import com.aliyun.odps.studio.intellij.integration.terminal.OdpsTerminalIntellijRunner;
import com.aliyun.odps.studio.intellij.integration.terminal.OdpsTerminalWindow;
import com.aliyun.odps.studio.intellij.project.OdpsDataTransfer;
import com.aliyun.odps.studio.intellij.project.OdpsProjectVirtualFile;
import com.aliyun.odps.studio.intellij.project.OdpsProjectWithSetting;
import com.aliyun.odps.studio.intellij.project.OdpsTableVirtualFile;
import com.aliyun.odps.studio.intellij.project.ProjectTreeExpanderAdaptor;
import com.aliyun.odps.studio.intellij.project.action.PrivilegeAction;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.aliyun.odps.studio.option.SdkSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.explorer.LoadSpecificEntityPanel;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.explorer.ProjectExplorerUIAction;
import com.aliyun.odps.studio.project.explorer.TableDetailRunner;
import com.aliyun.odps.studio.project.explorer.localrun.LocalProjectAddPanel;
import com.aliyun.odps.studio.project.explorer.localrun.LocalTable;
import com.aliyun.odps.studio.project.explorer.localrun.SdkTable;
import com.aliyun.odps.studio.project.explorer.localrun.TableEx;
import com.aliyun.odps.studio.project.meta.EntityType;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;
import com.aliyun.odps.studio.project.odps.local.LocalRunProjectUtil;
import com.intellij.icons.AllIcons;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.CommonActionsManager;
import com.intellij.ide.TreeExpander;
import com.intellij.ide.actions.ShowSettingsUtilImpl;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.components.JBPanel;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * The panel is built with a vertical layout and no border (the two true flags of
 * SimpleToolWindowPanel). The toolbar and the explorer view are the only parts it holds.
 */
public class ProjectExplorerWindow extends SimpleToolWindowPanel implements ProjectExplorerUIAction {

    public static final Logger LOG = Logger.getInstance("ProjectExplorerWindow");
    /**
     * The IntelliJ project this window belongs to, used to open editors, run background tasks,
     * look up components and get tool windows.
     */
    private Project project;
    /**
     * Created once in the constructor with this window as its callback target. It owns the tree
     * view shown as content and supplies several toolbar actions.
     */
    private ProjectExplorer projectExplorer;

    //console 判断的设置命令
    private static final String CONSOLE_SETTINGS = "consoleSetting";

    /**
     * The explorer must exist before createToolbar runs, because the toolbar reads the explorer's
     * actions and tree view.
     */
    public ProjectExplorerWindow(Project project) {
        super(true, true);

        this.project = project;
        this.projectExplorer = new ProjectExplorer(this);

        setToolbar(createToolbar());
        setContent(projectExplorer.getView());
    }

    public ProjectExplorer getProjectExplorer() {
        return projectExplorer;
    }

    /**
     * Mixes actions looked up by registered ID through ActionManager with explorer actions wrapped
     * by ActionAdapter. As a side effect it also installs tree navigation and speed search on the
     * explorer tree.
     */
    private JPanel createToolbar() {
        AnAction addProjectAction = createAddProjectPopListAction(projectExplorer);
        AnAction removeProjectAction = ActionAdapter.createAction(projectExplorer.getRemoveProjectAction());
        // The refresh, copy, privilege, diagnosis and feedback entries are shared with the rest of
        // the IDE through these registered IDs rather than built here.
        AnAction refreshAction = ActionManager.getInstance().getAction("SyncOdpsQLMeta");
        AnAction openEntityAction = ActionAdapter.createAction(projectExplorer.getLoadSpecificEntityAction());
        AnAction copyAction = ActionManager.getInstance().getAction("CopyOdpsProject");
        AnAction privilegeAction = ActionManager.getInstance().getAction("ShowOdpsPrivilege");
        AnAction diagnosisAction = ActionManager.getInstance().getAction("odps.action.diagnosis");
        // The expand-all and collapse-all actions are the IDE's standard ones, driven through an
        // adaptor over the view's own tree expander.
        TreeExpander treeExpander = new ProjectTreeExpanderAdaptor(projectExplorer.getView().getTreeExpander());
        AnAction expandAllAction = CommonActionsManager.getInstance().createExpandAllAction(treeExpander, this);
        AnAction collapseAllAction = CommonActionsManager.getInstance().createCollapseAllAction(treeExpander, this);

        AnAction feedbackAction = ActionManager.getInstance().getAction("SendFeedbackToStudio");

        // An inline action that opens the brief introduction help page in the system browser.
        AnAction helpAction = new AnAction(IntelliJStudioBundle.get("actions.help.text"),
                IntelliJStudioBundle.get("actions.help.description"),
                AllIcons.Actions.Help) {
            @Override
            public void actionPerformed(AnActionEvent e) {
                // The help ID is turned into a resource ID and then into a full URL before it is
                // browsed.
                BrowserUtil.browse(StudioHelpManagerImpl.getHelpUrl(StudioHelpManagerImpl.HelpID.BRIEF_INTRODUCE.getResourceId()));
            }
        };

        // create tree actions
        JTree tree = projectExplorer.getView().getTree();
        // Adds the standard keyboard navigation to the tree. The TreeSpeedSearch instance is not
        // kept, because its constructor attaches itself to the tree, which lets typing jump to
        // matching nodes.
        TreeUtil.installActions(tree);
        new TreeSpeedSearch(tree);

        // The order of add calls is the on-screen order: add and remove first, then expand and
        // collapse, then refresh, open and copy, then privilege and diagnosis, each block divided
        // by separators.
        DefaultActionGroup group = new DefaultActionGroup();
        group.add(addProjectAction);
        group.add(removeProjectAction);
        group.add(expandAllAction);
        group.add(collapseAllAction);
        group.addSeparator();
        group.add(refreshAction);
        group.add(openEntityAction);
        group.add(copyAction);
        group.addSeparator();
        group.add(privilegeAction);
        group.add(diagnosisAction);
        group.addSeparator();

        // The setting is read once when the toolbar is built, so turning it on or off later does
        // not change this toolbar until the window is created again.
        if(StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isUseStatisticEnabled()){
            AnAction showUsageAction = ActionAdapter.createAction(projectExplorer.getStudioUsageAction());
            group.add(showUsageAction);
        }

        // The feedback and help buttons appear together, only when the isK3LinkEnabled setting is
        // true at build time.
        if (StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isK3LinkEnabled()) {
            group.add(feedbackAction);
            group.add(helpAction);
        }

        // The true argument makes the toolbar horizontal, and the place string identifies this
        // toolbar to the action system.
        ActionToolbar actionToolBar = ActionManager.getInstance().createActionToolbar("ProjectExplorerToolbar", group, true);
        JPanel toolbarPanel = new JBPanel(new BorderLayout());
        toolbarPanel.add(actionToolBar.getComponent(), BorderLayout.CENTER);
        return toolbarPanel;
    }

    /**
     * With the internal setting on, the button opens a two-entry popup (from the base service, or
     * by access key). Otherwise it goes straight to addNewProject(null), the same call the
     * "addByAk" notification link makes.
     */
    private AnAction createAddProjectPopListAction(ProjectExplorer projectExplorer) {
        return new AnAction(StudioBundle.msg("projectExplorer.actions.addProject.text"),
                StudioBundle.msg("projectExplorer.actions.addProject.description"),
                StudioManager.icons().ACTION_ADD()) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
                if (StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isInternal()) {
                    DefaultActionGroup actionGroup = new DefaultActionGroup();
                    actionGroup.add(ActionAdapter.createAction(projectExplorer.getAddProjectFromBaseAction()));
                    actionGroup.add(ActionAdapter.createAction(projectExplorer.getAddProjectByAkAction()));
                    // The arguments mean: no title, no numbers, no disabled actions shown, no
                    // mnemonics, no dispose callback, and at most 2 rows, which matches the two
                    // entries.
                    ListPopup groupPopup = JBPopupFactory.getInstance().createActionGroupPopup(
                            null,
                            actionGroup,
                            anActionEvent.getDataContext(),
                            false,
                            false,
                            false,
                            null, 2,
                            null);
                    // The popup is anchored under the component that fired the event. When there
                    // is no such component, nothing is shown.
                    InputEvent inputEvent = anActionEvent.getInputEvent();
                    Component component = inputEvent.getComponent();
                    if (component != null) {
                        groupPopup.showUnderneathOf(component);
                    }
                } else {
                    projectExplorer.addNewProject(null);
                }
            }
        };
    }

    /**
     * Records the usage, then splits on login state. When no one is logged in, it registers a
     * one-shot account listener and starts the login action, and the flow resumes once a studio
     * user account is added. When someone is logged in, the account named "STUDIO_USER_ACCOUNT" is
     * used at once.
     */
    public void addProjectsFromBase() {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_ADD_CONNECTION_FROM_DATAWORKS);
        if (!LoginUtil.isLogin()) {
            AccountChangeListener changeListener = new AccountChangeListener() {
                @Override
                public void accountAdded(OdpsAccount any) {
                    // Only a StudioUserAccount resumes the flow. Any other account added during
                    // login is ignored, and the listener stays registered.
                    if (any instanceof StudioUserAccount) {
                        // The work is moved to the UI thread. The listener then removes itself, so
                        // a later account addition does not start the add flow a second time.
                        SwingUtilities.invokeLater(() -> {
                            addProjectFromBase((StudioUserAccount) any);
                            OdpsAccountManager.getInstance().listeners.remove(this);
                        });
                    }
                }

                // Only additions matter to this flow, so updates, deletions and default-account
                // changes are left empty.
                @Override
                public void accountUpdated(OdpsAccount oldValue, OdpsAccount newVal) {

                }

                @Override
                public void accountDeleted(OdpsAccount odpsAccount) {

                }

                @Override
                public void defaultAccountChanged(OdpsAccount oldValue, OdpsAccount newVal) {

                }
            };
            // The listener must be registered before the login starts, so that an account added
            // during login is seen.
            OdpsAccountManager.getInstance().listeners.add(changeListener);
            // The login action is invoked directly, with no event. Its callback removes the
            // listener, so the listener is not left registered once the login flow calls back.
            new StudioLoginAction(project, () -> {
                OdpsAccountManager.getInstance().listeners.remove(changeListener);
            }).actionPerformed(null);
        } else {
            // The cast relies on the account stored under that name being a StudioUserAccount.
            StudioUserAccount userAccount =
                    (StudioUserAccount) OdpsAccountManager.getInstance().getAccountByName("STUDIO_USER_ACCOUNT");
            addProjectFromBase(userAccount);
        }
    }

    /**
     * Returns quietly when there is no user or the user cannot be turned into an access-key
     * account. The login type picks the source: ALI_WORK users get a base project list, and other
     * users get region infos through a TenantService. An empty result leads to a suggestion
     * notification, and an error is logged and shown as an error notification.
     */
    private void addProjectFromBase(StudioUserAccount studioUser) {
        if (null == studioUser || null == studioUser.convertToAkAccount()) {
            return;
        }

        if (studioUser.getLoginType() == LoginType.ALI_WORK) {
            // Runs asynchronously, so taskFinished and taskError may fire off the UI thread.
            // showAddProjectDialog and showSuggestion both hop back with invokeLater for that
            // reason.
            RemoteProxy.fetchBaseProjects(studioUser.convertToAkAccount(), new AsyncFinishListener<List<BaseSyncProject>>() {
                @Override
                public void taskFinished(List<BaseSyncProject> baseSyncProject) {
                    // An empty or null list (CollectionsUtil.isNotEmpty fails) is treated as "no
                    // projects found" rather than as an error.
                    if (CollectionsUtil.isNotEmpty(baseSyncProject)) {
                        showAddProjectDialog(new OdpsProjectFromD2Panel(baseSyncProject), studioUser);
                    } else {
                        showSuggestion(studioUser.getLoginType());
                    }
                }

                @Override
                public void taskError(Exception ex) {
                    StudioManager.getInstance().getStudioLogger().error(ProjectExplorerWindow.class, "add project from dataworks failed, " + ex.getMessage(), ex);
                    StudioUIManager.getInstance().getUI().showErrorNotification("Add project failed",
                            "Get MaxCompute projects list from dataworks failed, error:" + ex.getMessage(), null);
                }
            });
        } else {
            // The same service instance goes to both the region fetch and the selection panel, so
            // both work for this user.
            TenantService tenantService = TenantService.getInstance(studioUser);
            // Same pattern as the other branch, except the list holds regions rather than
            // projects, and the panel type differs.
            RemoteProxy.getRegionInfos(tenantService, new AsyncFinishListener<List<RegionInfo>>() {
                @Override
                public void taskFinished(List<RegionInfo> regionInfos) {
                    if (CollectionsUtil.isNotEmpty(regionInfos)) {
                        showAddProjectDialog(new OdpsProjectFromDataworksPanel(regionInfos, tenantService), studioUser);
                    } else {
                        showSuggestion(studioUser.getLoginType());
                    }
                }

                @Override
                public void taskError(Exception ex) {
                    StudioManager.getInstance().getStudioLogger().error(ProjectExplorerWindow.class, "add project from dataworks failed, " + ex.getMessage(), ex);
                    StudioUIManager.getInstance().getUI().showErrorNotification("Add project failed",
                            "Get MaxCompute projects list from dataworks failed, error:" + ex.getMessage(), null);
                }
            });
        }
    }

    /**
     * Called from async callbacks, so the whole dialog is built on the UI thread through
     * EventQueue.invokeLater. When validMetaDirWritable fails, the OK step does nothing and the
     * dialog stays open.
     */
    private void showAddProjectDialog(OdpsProjectCommonPanel projectPanel, StudioUserAccount studioUser) {
        EventQueue.invokeLater(() -> {
            DialogBuilder dialogBuilder = new DialogBuilder()
                    .title(StudioBundle.msg("projectExplorer.actions.addProject.addFromBase.text"))
                    .centerPanel(projectPanel);
            dialogBuilder.setOkOperation(() -> {
                if (projectPanel.validMetaDirWritable()) {
                    // Every added project gets the logged-in user's access id and secret. For
                    // example, two checked projects lead to two addProject calls that share
                    // credentials but keep their own endpoints, logview host, tunnel and proxy.
                    OdpsAccess.AccessKeyAccess akAccess = studioUser.getAkAccess();
                    for (OdpsProjectWithSetting odpsProject : projectPanel.getCheckedProjects()) {
                        OdpsProjectAccess odpsProjectAccess = new OdpsProjectAccess();
                        odpsProjectAccess.setAccessId(akAccess.getAccessId());
                        odpsProjectAccess.setAccessKey(akAccess.getAccessSecret());
                        odpsProjectAccess.setProjectName(odpsProject.getProjectName());
                        odpsProjectAccess.setEndPoint(odpsProject.getEndPoint());
                        // The base-service source type lets the added project be told apart from
                        // projects added by hand.
                        odpsProjectAccess.setAccessSourceType(OdpsProjectAccess.AccessSourceType.DATAWORKS);
                        odpsProjectAccess.setLogviewHost(odpsProject.getLogviewHost());
                        odpsProjectAccess.setTunnelEndPoint(odpsProject.getTunnelEndpoint());
                        odpsProjectAccess.setProxyEndPoint(odpsProject.getProxyServer());
                        // Each project's own setting goes into the StudioOdpsProject together with
                        // the access built above.
                        StudioOdpsProject studioOdpsProject = new StudioOdpsProject(odpsProjectAccess, odpsProject.getSetting());
                        this.projectExplorer.addProject(studioOdpsProject, null);
                    }
                    // Exit code 0 is the dialog's OK code. The dialog closes only after all
                    // checked projects have been added.
                    dialogBuilder.getDialogWrapper().close(0);
                }
            });
            dialogBuilder.show();
        });
    }

    /**
     * Builds an info notification with two link handlers. "applyForOdps" opens an apply page
     * chosen by login type, and "addByAk" starts the manual add flow. The message text also
     * depends on the login type: "not found" for ALI_WORK, "no region" for the others.
     */
    private void showSuggestion(LoginType loginType) {
        Map<String, StudioUI.StudioNotificationsListener> map = new HashMap<>();
        String applyUrl = loginType == LoginType.ALI_WORK ?
                "http://bpms.example/workdesk/instStart?spm=a2c1f.8259796.3.4.1iQHvZ&processCode=cdoapp" :
                "https://common-buy.aliyun.com/?regionId=cn-shanghai1&commodityCode=odps#/buy";
        String warnningMsg = loginType == LoginType.ALI_WORK ? StudioBundle.msg("odps.project.action.addFromBase.NoFoundMessage") :
                StudioBundle.msg("odps.project.action.addFromDataWorks.NoRegionMessage");

        // Each map key names a handler the notification can run. The URL was chosen above, so the
        // lambda only opens it.
        map.put("applyForOdps", (StudioUI.StudioNotificationsListener) () -> {
            StudioManager.getInstance().getBrowserWorker().openUrl(applyUrl);
        });

        map.put("addByAk", (StudioUI.StudioNotificationsListener) () -> {
            this.projectExplorer.addNewProject(null);
        });

        // Posted to the UI thread because this is reached from async fetch callbacks.
        EventQueue.invokeLater(() -> StudioUIManager.getInstance().getUI().showInfoNotification("Warning", warnningMsg, map));
    }

    /**
     * On OK with a non-empty name, a local-run project is built from that name and added. The
     * dialog closes either way, so an empty name simply acts like cancel.
     */
    public void addProjectFromLocal() {
        LocalProjectAddPanel panel = new LocalProjectAddPanel();
        DialogBuilder dialogBuilder = new DialogBuilder()
                .title(StudioBundle.msg("projectExplorer.actions.addProject.addFromLocal.text"))
                .centerPanel(panel);
        dialogBuilder.setOkOperation(() -> {
            String project = panel.getProject();
            if (project.length() > 0) {
                StudioOdpsProject studioOdpsProject = LocalRunProjectUtil.getLocalProject(project);
                this.projectExplorer.addProject(studioOdpsProject, null);
            }
            dialogBuilder.getDialogWrapper().close(0);
        });
        dialogBuilder.show();
    }

    /**
     * Local-run projects have no detail page, so nothing opens for them. Otherwise a project
     * virtual file opens without taking focus (the false argument).
     */
    public void showProjectDetail(StudioOdpsProject odpsProject) {
        if (!odpsProject.isLocalRun()) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_OPEN_PROJECT_DETAIL);
            VirtualFile virtualFile = new OdpsProjectVirtualFile(odpsProject);
            FileEditorManager.getInstance(this.project).openFile(virtualFile, false);
        }
    }

    /**
     * Deleted tables are skipped. The rest is done in a non-cancellable background task. Local-run
     * projects build a LocalTable directly. Remote projects run TableDetailRunner synchronously
     * inside the task, and only a found table opens an editor.
     */
    public void showTableDetails(StudioOdpsProject odpsProject, StudioOdpsTable table) {
        if (!table.isDeleted()) {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_OPEN_TABLE_DETAIL);
            ProgressManager.getInstance().run(new Task.Backgroundable(this.project,
                    StudioBundle.msg("projectExplorer.tableDetail.type.check"),
                    false) {
                @Override
                public void run(@NotNull ProgressIndicator progressIndicator) {
                    FileEditorManager manager = FileEditorManager.getInstance(ProjectExplorerWindow.this.project);

                    // Local-run projects need no remote lookup: a LocalTable is built from the
                    // project and table names.
                    if (odpsProject.isLocalRun()) {
                        LocalTable t = new LocalTable(odpsProject.getProject(), table.getTableName());
                        VirtualFile virtualFile = getLocalTableVirtualFile(odpsProject, t);
                        ApplicationManager.getApplication().invokeLater(() -> {
                            manager.openFile(virtualFile, false);
                        });

                    } else {
                        Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess(), false);
                        // The lookup uses the table's own project and name, not the project node
                        // it was opened from.
                        String projectName = table.getProject();
                        String name = table.getName();
                        // call() runs the runner on this background thread, and the callback
                        // receives the fetched table, or null.
                        new TableDetailRunner(odps, projectName, name, result -> {
                            Table t = result;
                            // A null result opens nothing. The node is flagged with async(true),
                            // and the meta listeners are notified with true so the tree can react.
                            if (t == null) {
                                table.async(true);
                                odpsProject.getMeta().notifyListener(table, true);
                            } else {
                                // A found table is reported with false before its editor is
                                // opened.
                                odpsProject.getMeta().notifyListener(table, false);
                                VirtualFile virtualFile = getTableVirtualFile(odpsProject, t);
                                // Opening an editor must happen on the UI thread, so the
                                // background task hands it over with invokeLater.
                                ApplicationManager.getApplication().invokeLater(() -> {
                                    manager.openFile(virtualFile, false);
                                });
                            }
                        }).call();
                    }
                }
            });
        }
    }

    /**
     * Each call builds a fresh transfer object bound to this IDE project and the chosen ODPS
     * project.
     */
    @Override
    public void importData(StudioOdpsProject odpsProject, TableEx table) {
        new OdpsDataTransfer(this.project, odpsProject).importTable(table, null);
    }

    @Override
    public void exportData(StudioOdpsProject odpsProject, TableEx table) {
        new OdpsDataTransfer(this.project, odpsProject).exportTable(table, null);
    }

    /**
     * A dialog that asks for an entity name and type. Invalid input leaves the dialog open. Valid
     * input opens the detail for a table, function or resource, and any other type just closes the
     * dialog.
     */
    @Override
    public void loadSpecificEntity(StudioOdpsProject odpsProject, EntityType type) {
        LoadSpecificEntityPanel form = new LoadSpecificEntityPanel(odpsProject, type);
        String title = StudioBundle.msg("projectExplorerView.menu.loadSpecificEntity");
        DialogBuilder dialog = new DialogBuilder().title(title).centerPanel(form);

        // Focus goes to the name field so the user can type at once.
        dialog.setPreferredFocusComponent(form.getNameFieldText());
        dialog.setOkOperation(() -> {
            if (!form.checkInput()) {
                return;
            }

            // The project, type and name are read back from the form, so they may differ from what
            // the menu passed in.
            StudioOdpsProject entityProject = form.getStudioOdpsProject();
            EntityType entityType = form.getEntityType();
            String entityName = form.getEntityName();
            if (entityType == EntityType.TABLE) {
                projectExplorer.showTableDetail(entityProject, entityProject.getProject(), entityName);
            } else if (entityType == EntityType.FUNCTION) {
                projectExplorer.showFunctionDetail(entityProject, entityProject.getProject(), entityName);
            } else if (entityType == EntityType.RESOURCE) {
                projectExplorer.showResourceDetail(entityProject, entityProject.getProject(), entityName);
            }

            dialog.getDialogWrapper().close(0);
        });
        dialog.setHelpId(StudioHelpManagerImpl.HelpID.VIEW_PROJECT_ENTITY.getHelpId());
        dialog.show();
    }

    @Override
    public void generateStatement(StudioOdpsProject odpsProject, String statement) {
        ResourceEditorUtil.copySqlToEditor(project, odpsProject, statement);
    }

    public StudioOdpsProject getProjectInfoFromUserInput() {
        OdpsProjectConfigurationForm configurationFormUI = new OdpsProjectConfigurationForm(project);
        return configurationFormUI.getProject();
    }

    /**
     * Returns true only when the resource file exists locally and OdpsUtil allows opening it. JAR
     * resources return whatever openJarFiles returns, and all other types open as plain files and
     * return true.
     */
    @Override
    public boolean openResourceFile(Resource resource, String classPath) {
        // refreshAndFindFileByPath also finds files written outside the IDE, and it returns null
        // when the path does not exist.
        VirtualFile vf = LocalFileSystem.getInstance().refreshAndFindFileByPath(resource.getLocalPath());
        if (vf != null) {
            // A synchronous, non-recursive refresh, so the editor shows the file's current
            // content.
            vf.refresh(false, false);
            if (OdpsUtil.canOpenResource(resource)) {
                if (Resource.Type.JAR.equals(resource.getType())) {
                    // The JAR path is wrapped in a one-element list to match openJarFiles, which
                    // takes a list of paths plus the class path to show.
                    List<String> localPaths = new ArrayList<>();
                    localPaths.add(resource.getLocalPath());
                    return ResourceEditorUtil.openJarFiles(project, localPaths, classPath);
                } else {
                    ResourceEditorUtil.openFile(project, vf);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean modifyProjectInfo(StudioOdpsProject odpsProject) {
        OdpsProjectConfigurationForm configurationFormUI = new OdpsProjectConfigurationForm(project);
        return configurationFormUI.modifyProject(odpsProject);
    }

    @Override
    public void newSqlEditor(StudioOdpsProject odpsProject) {
        // Opens an SQL editor bound to the project, with empty starting text.
        ResourceEditorUtil.newSqlEditor(project, odpsProject, "");
    }

    @Override
    public void openOdpsConsole(String projectName, File propFile) {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.INTEGRATION_CONSOLE_OPEN);
        SdkSettings sdkSettings = StudioSettingsManager.getInstance().getStudioSettings().sdkSettings;
        // When no default console SDK is configured, the install location is left null.
        String installedLocation = sdkSettings.getDefaultSdkInfoOfType(SdkSettings.SdkInfo.SdkType.ODPS_CMD)
                .map(sdkInfo -> sdkInfo.installedLocation).orElse(null);
        // A missing or invalid install location shows a notification that links to the SDK
        // settings page instead of opening a terminal.
        if (!TerminalUtils.validateOdpsConsoleLocation(installedLocation)) {
            // The project is passed explicitly because the notification's link opens the settings
            // dialog for it.
            consoleNotify(project);
        } else {
            // The runner carries the project name and properties file that the console session
            // starts with.
            OdpsTerminalIntellijRunner terminalRunner = new OdpsTerminalIntellijRunner(project, projectName, propFile);
            OdpsStudioController studioController = project.getComponent(OdpsStudioController.class);
            OdpsTerminalWindow odpsTerminalWindow = studioController.getOdpsTerminalWindow();
            // With no terminal window registered on the controller, no session opens.
            if (null != odpsTerminalWindow) {
                ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
                ToolWindow toolWindow = toolWindowManager.getToolWindow(OdpsTerminalWindow.TOOL_WINDOW_ID);
                // The tool window is made available before the session opens, so the new session
                // has a visible host.
                toolWindow.setAvailable(true, null);
                odpsTerminalWindow.openSession(toolWindow, terminalRunner);
            }
        }
    }

    /**
     * Everything runs on the UI thread. validateInput returns error text, and any non-blank text
     * keeps the dialog open. A null partition spec truncates the whole local table, and a non-null
     * spec truncates only that partition. The dialog closes as soon as the task is scheduled,
     * before the work finishes.
     */
    @Override
    public void truncateLocalTable(LocalTable localTable) {
        EventQueue.invokeLater(() -> {
            TruncateTablePanel form = new TruncateTablePanel(localTable);
            String title = StudioBundle.msg("projectExplorerView.menu.truncateTable");
            DialogBuilder dialog = new DialogBuilder().title(title).centerPanel(form);


            dialog.setOkOperation(() -> {
                if (StringUtil.isNotBlank(form.validateInput())) {

                    return;
                }
                PartitionSpec spec = form.getPartitionSpec();
                String desc = form.getTruncateDesc();
                // The progress title is the dialog title plus the form's description, and the task
                // cannot be cancelled.
                ProgressManager.getInstance().run(new Task.Backgroundable(project, title + " " + desc, false) {
                    @Override
                    public void run(@NotNull ProgressIndicator progressIndicator) {
                        try {
                            if (spec == null) {
                                localTable.truncate();
                            } else {
                                localTable.truncatePartition(spec);
                            }
                            // The success message is posted back to the UI thread, because this
                            // code runs in the background task.
                            EventQueue.invokeLater(() -> {
                                Messages.showInfoMessage(StudioBundle.msg(
                                        "projectExplorer.table.truncate.success", desc), "Truncate success");
                            });
                        } catch (Exception e) {
                            // Failures are logged and shown to the user. No success message
                            // follows.
                            StudioUIManager.getInstance().getUI().logErrorAndNotice(ProjectExplorerWindow.class, "truncateTable fail:" + desc, e);
                        }
                    }
                });
                dialog.getDialogWrapper().close(0);
            });
            dialog.show();
        });
    }

    /**
     * Same flow as truncateLocalTable, for a remote SDK table. Without a partition spec the whole
     * table is truncated. With a spec, that partition is deleted rather than truncated, and the
     * progress title and success message change to match.
     */
    @Override
    public void truncateTable(Table t) {
        EventQueue.invokeLater(() -> {
            TruncateTablePanel form = new TruncateTablePanel(t);
            String title = StudioBundle.msg("projectExplorerView.menu.truncateTable");
            DialogBuilder dialog = new DialogBuilder().title(title).centerPanel(form);


            dialog.setOkOperation(() -> {
                if (StringUtil.isNotBlank(form.validateInput())) {

                    return;
                }
                PartitionSpec spec = form.getPartitionSpec();
                String desc = form.getTruncateDesc();
                String progressTitle = StudioBundle.msg("projectExplorer.table.truncate.progressTitle", desc);
                // Example: spec null gives the "truncate.progressTitle" text, while a selected
                // partition switches it to "delete.partition.progressTitle".
                if (spec != null) {
                    progressTitle=StudioBundle.msg("projectExplorer.table.delete.partition.progressTitle",desc);
                }
                ProgressManager.getInstance().run(new Task.Backgroundable(project, progressTitle, false) {
                    @Override
                    public void run(@NotNull ProgressIndicator progressIndicator) {
                        try {
                            if (spec == null) {
                                t.truncate();
                                EventQueue.invokeLater(() -> {
                                    Messages.showInfoMessage(StudioBundle.msg(
                                            "projectExplorer.table.truncate.success", desc), "Truncate success");
                                });
                            } else {
                                t.deletePartition(spec);
                                EventQueue.invokeLater(() -> {
                                    Messages.showInfoMessage(StudioBundle.msg(
                                            "projectExplorer.table.delete.partition.success", desc), "Delete success");
                                });
                            }
                        } catch (Exception e) {
                            StudioUIManager.getInstance().getUI().logErrorAndNotice(ProjectExplorerWindow.class, "truncateTable fail:" + desc, e);
                        }
                    }
                });
                // Closes right after scheduling, so the result is reported later by a message or
                // notification.
                dialog.getDialogWrapper().close(0);
            });
            dialog.show();
        });
    }

    @Override
    public void showUserPrivilege() {
        // Reuses the registered privilege action. Only a PrivilegeAction instance can show the
        // privileges, and anything else only logs a warning.
        AnAction action = ActionManager.getInstance().getAction("ShowOdpsPrivilege");
        if (action != null && action instanceof PrivilegeAction) {
            ((PrivilegeAction) action).showUserPrivilege(ConfigUtil.getCurrentProject());
        } else {
            StudioManager.getInstance().getStudioLogger().warn(
                    IntelliJStudioUI.class, "Get studio show privilege action failed");
        }
    }

    /**
     * Shows a warning whose CONSOLE_SETTINGS handler opens the settings dialog on the "studioSdk"
     * page for the given project.
     */
    private void consoleNotify(Project project) {
        String title = StudioBundle.msg("terminal.message.console.setting.title");
        String message = StudioBundle.msg("terminal.message.console.setting", CONSOLE_SETTINGS);
        StudioUIManager.getInstance().getUI().showWarnNotifications(title, message, CONSOLE_SETTINGS,
                () -> ShowSettingsUtilImpl.showSettingsDialog(project, "studioSdk", ""));
    }

    @Override
    public void openTableEditor(StudioOdpsProject odpsProject, StudioOdpsTable odpsTable) {
        // The table builder dialog is titled with "project.table". Its default OK and Cancel
        // buttons are removed, so only the panel's content is shown.
        DdlAlterPanel editorPanel = new DdlAlterPanel(project, odpsProject, odpsTable);
        DialogBuilder dialog = new DialogBuilder()
                .title(StudioBundle.msg("table.builder.title.alter", odpsProject.getName() + "." +odpsTable.getName()))
                .centerPanel(editorPanel);
        dialog.removeAllActions();
        dialog.show();
    }

    @Override
    public void openCreateTableEditor(StudioOdpsProject odpsProject) {
        // Same dialog shape as the alter editor, titled with the project name only.
        DdlCreatePanel editorPanel = new DdlCreatePanel(project, odpsProject);
        DialogBuilder dialog = new DialogBuilder()
                .title(StudioBundle.msg("table.builder.title.create", odpsProject.getName()))
                .centerPanel(editorPanel);
        dialog.removeAllActions();
        dialog.show();
    }

    /**
     * Virtual views open as a script file named "project.name" that holds the view text. For
     * example, project "p1" and view "v" give "p1.v". Other tables are wrapped in SdkTable and
     * opened as table files.
     */
    private VirtualFile getTableVirtualFile(StudioOdpsProject odpsProject, Table table) {
        VirtualFile virtualFile;
        if (table.isVirtualView()) {
            String fileName = table.getProject() + "." + table.getName();
            virtualFile = new OdpsScriptVirtualFile(odpsProject, fileName, table.getViewText(), true);
        } else {
            virtualFile = new OdpsTableVirtualFile(odpsProject, new SdkTable(table), null);
        }
        return virtualFile;
    }

    /**
     * Like getTableVirtualFile, but view files get a "[local]" suffix; for example, "p1.v[local]".
     * This keeps a local view's name distinct from a remote view with the same name. LocalTable is
     * passed as is, with no SdkTable wrapper.
     */
    private VirtualFile getLocalTableVirtualFile(StudioOdpsProject odpsProject, LocalTable table) {
        VirtualFile virtualFile;
        if (table.isVirtualView()) {
            String fileName = table.getProject() + "." + table.getName() + "[local]";
            virtualFile = new OdpsScriptVirtualFile(odpsProject, fileName, table.getViewText(), true);
        } else {
            virtualFile = new OdpsTableVirtualFile(odpsProject, table, null);
        }
        return virtualFile;
    }
}
