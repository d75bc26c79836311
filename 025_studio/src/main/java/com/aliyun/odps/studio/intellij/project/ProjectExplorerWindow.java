/*
 * IntelliJ tool window that hosts the ODPS project explorer tree and turns the explorer's UI
 * requests into dialogs, editor tabs, notifications and background tasks. The constructor builds a
 * ProjectExplorer with this window as its ProjectExplorerUIAction callback, then wraps the
 * explorer's view and actions in a toolbar. Projects reach the explorer through three paths: a
 * remote project list fetched for the logged-in studio user, a local-run project picked from a
 * panel, or the manual form reached through addNewProject. Table, resource and project details
 * open as virtual files in the editor, with remote metadata fetched off the UI thread and editor
 * opening posted back to it. Truncation, console launch and entity lookup run from dialogs whose
 * OK handler decides whether the dialog closes.
 */
package com.aliyun.odps.studio.intellij.project;

import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.studio.account.AccountChangeListener;
import com.aliyun.odps.studio.account.OdpsAccount;
import com.aliyun.odps.studio.account.StudioUserAccount;
import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.development.TruncateTablePanel;
import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.integration.account.model.LoginType;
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
import com.aliyun.odps.studio.intellij.project.action.PrivilegeAction;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.aliyun.odps.studio.option.SdkSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.connection.OdpsAccess;
import com.aliyun.odps.studio.project.explorer.LoadSpecificEntityPanel;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.explorer.ProjectExplorerUIAction;
import com.aliyun.odps.studio.project.explorer.TableDetailRunner;
import com.aliyun.odps.studio.project.explorer.localrun.LocalProjectAddPanel;
import com.aliyun.odps.studio.project.explorer.localrun.LocalTable;
import com.aliyun.odps.studio.project.explorer.localrun.SdkTable;
import com.aliyun.odps.studio.project.explorer.localrun.TableEx;
import com.aliyun.odps.studio.project.meta.MetaSyncType;
import com.aliyun.odps.studio.project.odps.EmptyStudioFunction;
import com.aliyun.odps.studio.project.odps.EmptyStudioResource;
import com.aliyun.odps.studio.project.odps.EmptyStudioTable;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.StudioOdps;
import com.aliyun.odps.studio.project.odps.StudioOdpsEntityContainerBase;
import com.aliyun.odps.studio.project.odps.StudioOdpsFunctionWithOverloads;
import com.aliyun.odps.studio.project.odps.StudioOdpsFunctions;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsResource;
import com.aliyun.odps.studio.project.odps.StudioOdpsResources;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;
import com.aliyun.odps.studio.project.odps.StudioOdpsTables;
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
import com.intellij.openapi.ui.DialogWrapper;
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ProjectExplorerWindow extends SimpleToolWindowPanel implements ProjectExplorerUIAction {
    public static final Logger LOG = Logger.getInstance(ProjectExplorerWindow.class.getSimpleName());
    /**
     * IntelliJ project that owns this window; every editor, dialog, background task and tool
     * window lookup below is scoped to it.
     */
    private Project project;
    /**
     * Explorer model and tree view, created once in the constructor and shared by the toolbar
     * actions and the callbacks below.
     */
    private ProjectExplorer projectExplorer;
    /**
     * Serves both as a format argument for the console warning message and as the id of the
     * notification link that opens SDK settings.
     */
    private static final String CONSOLE_SETTINGS = "consoleSetting";

    /**
     * The explorer must exist before createToolbar runs, because the toolbar reads its actions and
     * its tree view.
     */
    public ProjectExplorerWindow(Project project) {
        super(true, true);
        this.project = project;
        projectExplorer = new ProjectExplorer(this);
        setToolbar(createToolbar());
        setContent(projectExplorer.getView());
    }

    private JPanel createToolbar() {
        // Local popup action that picks the add source at click time, rather than a fixed explorer
        // action.
        AnAction addProjectAction = createAddProjectPopListAnction(projectExplorer);
        AnAction removeProjectAction = ActionAdapter.createAction(projectExplorer.getRemoveProjectAction());
        // The next four actions are looked up by registered id, so each depends on a matching
        // action entry in the plugin registration.
        AnAction refreshAction = ActionManager.getInstance().getAction("SyncOdpsQLMeta");
        AnAction copyAction = ActionManager.getInstance().getAction("CopyOdpsProject");
        AnAction privilegeAction = ActionManager.getInstance().getAction("ShowOdpsPrivilege");
        AnAction diagnosisAction = ActionManager.getInstance().getAction("odps.action.diagnosis");

        // Adapts the explorer's own expander to IntelliJ's TreeExpander, so the standard expand
        // and collapse actions drive the explorer tree.
        TreeExpander treeExpander = new ProjectTreeExpanderAdaptor(projectExplorer.getView().getTreeExpander());
        AnAction expandAllAction = CommonActionsManager.getInstance().createExpandAllAction(treeExpander, this);
        AnAction collapseAllAction = CommonActionsManager.getInstance().createCollapseAllAction(treeExpander, this);


        AnAction feedbackAction = ActionManager.getInstance().getAction("SendFeedbackToStudio");
        AnAction helpAction = new AnAction(IntelliJStudioBundle.get("actions.help.text"),
            IntelliJStudioBundle.get("actions.help.description"), AllIcons.Actions.Help) {
            @Override
            public void actionPerformed(final AnActionEvent e) {
                BrowserUtil.browse(StudioHelpManagerImpl.getHelpUrl(StudioHelpManagerImpl.HelpID.BRIEF_INTRODUCE.getResourceId()));
            }
        };

        JTree tree = projectExplorer.getView().getTree();
        // Adds keyboard navigation to the tree; the TreeSpeedSearch constructor attaches
        // type-to-search to the tree itself, so its result needs no field.
        TreeUtil.installActions(tree);
        new TreeSpeedSearch(tree);

        // The order of adds is the left-to-right order on the toolbar; separators split
        // add/remove, metadata and privilege, and expand/collapse groups.
        DefaultActionGroup group = new DefaultActionGroup();
        group.add(addProjectAction);
        group.add(removeProjectAction);
        group.addSeparator();
        group.add(refreshAction);
        group.add(copyAction);
        group.add(privilegeAction);
        group.add(diagnosisAction);
        group.addSeparator();
        group.add(expandAllAction);
        group.add(collapseAllAction);
        group.addSeparator();

        // The usage action is only added while usage statistics are enabled in the general
        // settings, and the settings are read only once, when the toolbar is built.
        if (StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isUseStatisticEnabled()) {
            AnAction showUsageAction = ActionAdapter.createAction(projectExplorer.getStudioUsageAction());
            group.add(showUsageAction);
        }

        // Feedback and help buttons appear only while isK3LinkEnabled is true in the general
        // settings.
        if (StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isK3LinkEnabled()) {
            group.add(feedbackAction);
            group.add(helpAction);
        }

        ActionToolbar actionToolBar = ActionManager.getInstance().createActionToolbar("ProjectExplorerToolbar",
            group, true);

        // The toolbar component is wrapped in a BorderLayout panel so it stretches across the top
        // of the tool window.
        JPanel toolbarPanel = new JBPanel(new BorderLayout());
        toolbarPanel.add(actionToolBar.getComponent(), BorderLayout.CENTER);
        return toolbarPanel;
    }


    private AnAction createAddProjectPopListAnction(ProjectExplorer projectExplorer) {
        return new AnAction(
            StudioBundle.msg("projectExplorer.actions.addProject.text"),
            StudioBundle.msg("projectExplorer.actions.addProject.description"),
            StudioManager.icons().ACTION_ADD()
        ) {
            @Override
            public void actionPerformed(AnActionEvent e) {
                // Internal mode offers two sources, the remote project list or an access key pair,
                // in a popup; otherwise the click goes straight to the manual add flow with no
                // preset project.
                if (StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isInternal()) {
                    DefaultActionGroup actionGroup = new DefaultActionGroup();
                    actionGroup.add(ActionAdapter.createAction(projectExplorer.getAddProjectFromBaseAction()));
                    actionGroup.add(ActionAdapter.createAction(projectExplorer.getAddProjectByAkAction()));
                    ListPopup groupPopup = JBPopupFactory.getInstance().createActionGroupPopup(null, actionGroup, e.getDataContext(), false, false, false, null, 2, null);
                    InputEvent inputEvent = e.getInputEvent();
                    Component component = inputEvent.getComponent();
                    // The popup is anchored under the clicked component; when no component is
                    // found the popup is built but never shown.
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
     * When the user is already logged in, the studio account is fetched by its fixed name and the
     * remote list is loaded at once; otherwise a one-shot listener waits for the login to add a
     * StudioUserAccount.
     */
    public void addProjectsFromBase() {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_ADD_CONNECTION_FROM_DATAWORKS);
        if (LoginUtil.isLogin()) {
            StudioUserAccount userAccount = (StudioUserAccount) OdpsAccountManager.getInstance().getAccountByName("STUDIO_USER_ACCOUNT");
            addProjectFromBase(userAccount);
        } else {
            AccountChangeListener changeListener = new AccountChangeListener() {
                @Override
                public void accountAdded(OdpsAccount account) {
                    // Only a StudioUserAccount triggers the load; other accounts added during the
                    // login leave the listener in place.
                    if (account instanceof StudioUserAccount) {
                        SwingUtilities.invokeLater(() -> {
                            // Inside this lambda, this is the anonymous listener, so after the
                            // first studio account it unregisters itself and later logins do not
                            // reopen the add dialog.
                            addProjectFromBase((StudioUserAccount) account);
                            OdpsAccountManager.getInstance().listeners.remove(this);
                        });
                    }
                }

                @Override
                public void accountDeleted(OdpsAccount account) {

                }

                @Override
                public void accountUpdated(OdpsAccount oldValue, OdpsAccount newValue) {

                }

                @Override
                public void defaultAccountChanged(OdpsAccount oldValue, OdpsAccount newValue) {

                }
            };
            // The listener is registered before the login starts so it cannot miss the
            // accountAdded event raised by that login.
            OdpsAccountManager.getInstance().listeners.add(changeListener);
            // The callback passed to the login action also removes the listener, so it is not left
            // registered when the login action calls back without adding a studio account.
            new StudioLoginAction(project, () -> OdpsAccountManager.getInstance().listeners.remove(changeListener)).actionPerformed(null);
        }
    }

    /**
     * Both remote fetches need an access key account; a user that is null or cannot convert to one
     * makes this a silent no-op.
     */
    private void addProjectFromBase(StudioUserAccount studioUser) {
        if (studioUser == null || studioUser.convertToAkAccount() == null) {
            return;
        }
        try {
            // ALI_WORK logins read a flat project list with the access key account; every other
            // login type lists regions through a TenantService built for the user.
            if (studioUser.getLoginType() == LoginType.ALI_WORK) {
                RemoteProxy.fetchBaseProjects(studioUser.convertToAkAccount(), given -> {
                    List baseProjects = (List) given;
                    // An empty or missing result shows the suggestion notification for the same
                    // login type instead of an empty dialog.
                    if (CollectionsUtil.isNotEmpty(baseProjects)) {
                        showAddProjectDialog(new OdpsProjectFromD2Panel(baseProjects), studioUser);
                    } else {
                        showSuggestion(studioUser.getLoginType());
                    }
                });
            } else {
                TenantService tenantService = TenantService.getInstance(studioUser);
                RemoteProxy.getRegionInfos(tenantService, given -> {
                    List regionInfos = (List) given;
                    if (CollectionsUtil.isNotEmpty(regionInfos)) {
                        showAddProjectDialog(new OdpsProjectFromDataworksPanel(regionInfos, tenantService), studioUser);
                    } else {
                        showSuggestion(studioUser.getLoginType());
                    }
                });
            }
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().warn(ProjectExplorerWindow.class,
                "add project from dataworks failed, " + e.getMessage(), e);
            StudioUIManager.getInstance().getUI().showErrorNotification("Add project failed", "add project from dataworks failed, " + e.getMessage(), null);
        }
    }

    private void showAddProjectDialog(OdpsProjectCommonPanel projectPanel, StudioUserAccount studioUser) {
        // Posted to the event queue so the dialog is built on the Swing thread whatever thread
        // delivers the fetch result.
        EventQueue.invokeLater(() -> {
            DialogBuilder dialogBuilder = new DialogBuilder()
                .title(StudioBundle.msg("projectExplorer.actions.addProject.addFromBase.text"))
                .centerPanel(projectPanel);

            dialogBuilder.setOkOperation(() -> {
                // If the panel reports its metadata directory as not writable, nothing is added
                // and the dialog stays open for the user to change it.
                if (projectPanel.validMetaDirWritable()) {
                    OdpsAccess.AccessKeyAccess akAccess = studioUser.getAkAccess();
                    // Every checked project gets its own access object that shares the user's
                    // access key pair but carries its own project name, endpoint and panel
                    // setting.
                    for (OdpsProjectWithSetting odpsProject : projectPanel.getCheckedProjects()) {
                        OdpsProjectAccess odpsProjectAccess = new OdpsProjectAccess();
                        odpsProjectAccess.setAccessId(akAccess.getAccessId());
                        odpsProjectAccess.setAccessKey(akAccess.getAccessSecret());
                        odpsProjectAccess.setProjectName(odpsProject.getProjectName());
                        odpsProjectAccess.setEndPoint(odpsProject.getEndPoint());
                        StudioOdpsProject studioOdpsProject = new StudioOdpsProject(odpsProjectAccess, odpsProject.getSetting());
                        projectExplorer.addProject(studioOdpsProject, null);
                    }
                    // The dialog closes only after all checked projects are added; with nothing
                    // checked it closes without adding anything.
                    dialogBuilder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
                }
            });
            dialogBuilder.show();
        });
    }

    private void showSuggestion(LoginType loginType) {
        Map<String, StudioUI.StudioNotificationsListener> map = new HashMap<>();
        // Both the apply link and the message depend on the login type, matching the two fetch
        // paths in addProjectFromBase.
        String applyUrl = loginType == LoginType.ALI_WORK
            ? "http://workflow.example/workdesk/instStart?processCode=cdoapp"
            : "https://common-buy.aliyun.com/?regionId=cn-shanghai1&commodityCode=odps#/buy";
        String warnningMsg = loginType == LoginType.ALI_WORK ? StudioBundle.msg("odps.project.action.addFromBase.NoFoundMessage") : StudioBundle.msg("odps.project.action.addFromDataWorks.NoRegionMessage");
        // Map keys are the link ids in the notification text; each maps to the handler run when
        // that link is clicked.
        map.put("applyForOdps", () -> StudioManager.getInstance().getBrowserWorker().openUrl(applyUrl));
        // The access key link falls back to the manual add flow, so the user can still add a
        // project without a remote list.
        map.put("addByAk", () -> projectExplorer.addNewProject(null));
        // Posted to the event queue because this is called from fetch callbacks that may run off
        // the Swing thread.
        EventQueue.invokeLater(() -> StudioUIManager.getInstance().getUI().showInfoNotification("Warning", warnningMsg, map));
    }

    public void addProjectFromLocal() {
        LocalProjectAddPanel panel = new LocalProjectAddPanel();
        DialogBuilder dialogBuilder =
            new DialogBuilder()
                .title(StudioBundle.msg("projectExplorer.actions.addProject.addFromLocal.text"))
                .centerPanel(panel);
        // An empty project name closes the dialog without adding anything; a non-empty one is
        // turned into a local-run project by LocalRunProjectUtil.
        dialogBuilder.setOkOperation(() -> {
            String project = panel.getProject();
            if (project.length() > 0) {
                StudioOdpsProject studioOdpsProject = LocalRunProjectUtil.getLocalProject(project);
                projectExplorer.addProject(studioOdpsProject, null);
            }
            dialogBuilder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
        });
        dialogBuilder.show();
    }

    public void showProjectDetail(StudioOdpsProject odpsProject) {
        // Local-run projects have no detail page, so the call returns without opening an editor or
        // counting the module use.
        if (odpsProject.isLocalRun()) {
            return;
        }
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_OPEN_PROJECT_DETAIL);
        // Project details open as a virtual file; the false argument opens the editor tab without
        // moving focus to it.
        VirtualFile virtualFile = new OdpsProjectVirtualFile(odpsProject);
        FileEditorManager.getInstance(project).openFile(virtualFile, false);
    }

    public void showTableDetails(StudioOdpsProject odpsProject, StudioOdpsTable table) {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_OPEN_TABLE_DETAIL);
        openTableFile(odpsProject, table);
    }

    @Override
    public void importData(StudioOdpsProject odpsProject, TableEx table) {
        // A new transfer helper is built per call; the null argument means no completion callback
        // is passed.
        new OdpsDataTransfer(project, odpsProject).importTable(table, null);
    }

    @Override
    public void exportData(StudioOdpsProject odpsProject, TableEx table) {
        new OdpsDataTransfer(project, odpsProject).exportTable(table, null);
    }

    /**
     * Asks for an entity name and shows the entity from the container's cache, or fetches it from
     * the server when the cache has no entry.
     */
    public void loadSpecificEntity(StudioOdpsEntityContainerBase container) {
        // Yields table, function or resource, or an empty string for any other container; the
        // value is used in the title and in the messages below.
        String entityType = getEntityType(container);
        LoadSpecificEntityPanel form = new LoadSpecificEntityPanel();
        String title = StudioBundle.msg("projectExplorerView.title.loadSpecificEntity", entityType);
        DialogBuilder dialog = new DialogBuilder()
            .title(title)
            .centerPanel(form);
        // Focus starts in the name field so the user can type right away.
        dialog.setPreferredFocusComponent(form.getNameFieldText());
        dialog.setOkOperation(() -> {
            String name = form.getEntityName();
            // A null name returns early without closing, so the dialog stays open.
            if (name == null) {
                return;
            }

            OdpsEntity odpsEntity = container.get(name);
            if (odpsEntity == null) {
                StudioOdps odps = container.getStudioOdps();
                // Builds a placeholder entity of the container's kind with only project and name
                // set, which the sync fills in from the server.
                OdpsEntity emptyEntity = getEmptyEntity(container, odps, name);
                odps.syncOdpsEntity(emptyEntity, new AsyncFinishListener<OdpsEntity>() {
                    @Override
                    public void taskFinished(OdpsEntity result) {
                        // A null result means the entity does not exist on the server; listeners
                        // are still notified, with the true flag, before the not-exists message.
                        if (result == null) {
                            odps.notifyListener(result, true);
                            StudioUIManager.getInstance().getUI()
                                .showInfoMessage(entityType + " " + odps.getDefaultProject() + "." + name + " not exists", "warn");
                        } else {
                            odps.notifyListener(result, false);
                            // A found entity is passed to listeners with the false flag and then
                            // revealed in the tree.
                            projectExplorer.showOdpsEntity(result);
                        }
                    }

                    @Override
                    public void taskError(Exception e) {
                        StudioUIManager.getInstance().getUI()
                            .logErrorAndNotice(ProjectExplorerWindow.class,
                                entityType + " " + odps.getDefaultProject() + "." + name + " exception : " + e.getMessage(), e);
                    }
                }, MetaSyncType.ASYNC);
            } else {
                projectExplorer.showOdpsEntity(odpsEntity);
            }
            // The dialog closes as soon as the sync is started; the ASYNC sync reports later
            // through the listener above.
            dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
        });
        dialog.setHelpId(StudioHelpManagerImpl.HelpID.VIEW_PROJECT_ENTITY.getHelpId());
        dialog.show();
    }

    public void generateStatement(StudioOdpsProject odpsProject, String statement) {
        ResourceEditorUtil.copySqlToEditor(project, odpsProject, statement);
    }

    public StudioOdpsProject getProjectInfoFromUserInput() {
        return new OdpsProjectConfigurationForm(project).getProject();
    }

    /**
     * Returns true only when the resource's local file exists and was opened; a missing file or a
     * resource that OdpsUtil cannot open gives false.
     */
    public boolean openResourceFile(Resource resource, String classPath) {
        // refreshAndFindFileByPath makes the virtual file system notice a file just written to
        // disk, and refresh picks up content changes in an already known file.
        VirtualFile vf = LocalFileSystem.getInstance().refreshAndFindFileByPath(resource.getLocalPath());
        if (vf != null) {
            vf.refresh(false, false);
            if (OdpsUtil.canOpenResource(resource)) {
                // JAR resources open through the jar helper with the given class path, and its
                // result is returned; other types open as plain files.
                if (Resource.Type.JAR.equals(resource.getType())) {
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

    public boolean modifyProjectInfo(StudioOdpsProject odpsProject) {
        return new OdpsProjectConfigurationForm(project).modifyProject(odpsProject);
    }

    public void newSqlEditor(StudioOdpsProject odpsProject) {
        ResourceEditorUtil.newSqlEditor(project, odpsProject, "");
    }

    public void openOdpsConsole(String projectName, File propFile) {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.INTEGRATION_CONSOLE_OPEN);
        SdkSettings sdkSettings = StudioSettingsManager.getInstance().getStudioSettings().sdkSettings;
        // The console's install location comes from the default ODPS_CMD SDK entry in the
        // settings.
        String installedLocation = sdkSettings.getDefaultSdkInfoOfType(SdkSettings.SdkInfo.SdkType.ODPS_CMD).get().installedLocation;
        // An invalid location shows a settings notification and opens no terminal.
        if (!TerminalUtils.validateOdpsConsoleLocation(installedLocation)) {
            consoleNotify(project);
            return;
        }
        OdpsTerminalIntellijRunner terminalRunner = new OdpsTerminalIntellijRunner(project, projectName, propFile);
        OdpsStudioController studioController = project.getComponent(OdpsStudioController.class);
        OdpsTerminalWindow odpsTerminalWindow = studioController.getOdpsTerminalWindow();
        // Without a terminal window from the controller the method returns quietly; otherwise the
        // terminal tool window is made available before the session opens in it.
        if (null != odpsTerminalWindow) {
            ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
            ToolWindow toolWindow = toolWindowManager.getToolWindow(OdpsTerminalWindow.TOOL_WINDOW_ID);
            toolWindow.setAvailable(true, null);
            odpsTerminalWindow.openSession(toolWindow, terminalRunner);
        }
    }

    @Override
    public void truncateLocalTable(LocalTable localTable) {
        // The whole dialog is built inside invokeLater, so callers may request truncation from any
        // thread.
        EventQueue.invokeLater(() -> {
            TruncateTablePanel form = new TruncateTablePanel(localTable);
            String title = StudioBundle.msg("projectExplorerView.menu.truncateTable");
            DialogBuilder dialog = new DialogBuilder().title(title).centerPanel(form);

            dialog.setOkOperation(() -> {
                // validateInput returns an error text; any non-blank text keeps the dialog open so
                // the user can correct the input.
                if (StringUtils.isNotBlank(form.validateInput())) {
                    return;
                }

                        PartitionSpec spec = form.getPartitionSpec();
                        String desc = form.getTruncateDesc();
                        // The false flag makes the background task non-cancellable, and the title
                        // joins the menu title and the description, for example the title followed
                        // by the table and partition text.
                        ProgressManager.getInstance().run(new Task.Backgroundable(project, title + " " + desc, false) {

                            @Override
                            public void run(@NotNull ProgressIndicator progressIndicator) {
                                try {
                                    // A null partition spec truncates the whole local table;
                                    // otherwise only that partition is truncated.
                                    if (spec == null) {
                                        localTable.truncate();
                                    } else {
                                        localTable.truncatePartition(spec);
                                    }
                                    // The success message is posted to the event queue because
                                    // this runs on the background task thread; failures are logged
                                    // and shown as a notification instead.
                                    EventQueue.invokeLater(() -> Messages.showInfoMessage(StudioBundle.msg("projectExplorer.table.truncate.success", desc), "Truncate success"));
                                } catch (Exception e) {
                                    StudioUIManager.getInstance().getUI().logErrorAndNotice(ProjectExplorerWindow.class, "truncateTable fail:" + desc, e);
                                }
                            }
                        });
                        // The dialog closes right after the task is queued, before the truncation
                        // finishes.
                        dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
            });
            dialog.show();
        });
    }


    /**
     * Same flow as truncateLocalTable but on an ODPS SDK table, where a partition spec removes the
     * partition with deletePartition.
     */
    public void truncateTable(Table t) {
        EventQueue.invokeLater(() -> {
            TruncateTablePanel form = new TruncateTablePanel(t);
            String title = StudioBundle.msg("projectExplorerView.menu.truncateTable");
            DialogBuilder dialog = new DialogBuilder().title(title).centerPanel(form);

            dialog.setOkOperation(() -> {
                if (StringUtils.isNotBlank(form.validateInput())) {
                    return;
                }
                        PartitionSpec spec = form.getPartitionSpec();
                        String desc = form.getTruncateDesc();
                        ProgressManager.getInstance().run(new Task.Backgroundable(project, title + " " + desc, false) {
                            @Override
                            public void run(@NotNull ProgressIndicator progressIndicator) {
                                try {
                                    // A null spec truncates the whole remote table; otherwise the
                                    // chosen partition is deleted.
                                    if (spec == null) {
                                        t.truncate();
                                    } else {
                                        t.deletePartition(spec);
                                    }
                                    EventQueue.invokeLater(() -> Messages.showInfoMessage(StudioBundle.msg("projectExplorer.table.truncate.success", desc), "Truncate success"));
                                } catch (Exception e) {
                                    StudioUIManager.getInstance().getUI().logErrorAndNotice(ProjectExplorerWindow.class, "truncateTable fail:" + desc, e);
                                }
                            }
                        });
                        dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
            });
            dialog.show();
        });
    }

    public void showUserPrivilege() {
        // The privilege view is reached through the registered ShowOdpsPrivilege action and runs
        // for the project that ConfigUtil reports as current; any other registered type only logs
        // a warning.
        AnAction action = ActionManager.getInstance().getAction("ShowOdpsPrivilege");
        if (action != null && action instanceof PrivilegeAction) {
            ((PrivilegeAction) action).showUserPrivilege(ConfigUtil.getCurrentProject());
        } else {
            StudioManager.getInstance().getStudioLogger().warn(IntelliJStudioUI.class, "Get studio show privilege action failed");
        }
    }


    public ProjectExplorer getProjectExplorer() {
        return this.projectExplorer;
    }

    /**
     * Notifies the user to configure the console location when it is not valid.
     *
     * @param project the project whose settings dialog is opened
     */
    private void consoleNotify(Project project) {
        // The message is formatted with CONSOLE_SETTINGS as its link id, and clicking that link
        // opens the studioSdk settings page for this project.
        String title = StudioBundle.msg("terminal.message.console.setting.title");
        String message = StudioBundle.msg("terminal.message.console.setting", CONSOLE_SETTINGS);
        StudioUIManager.getInstance().getUI().showWarnNotifications(title, message, CONSOLE_SETTINGS,
            () -> ShowSettingsUtilImpl.showSettingsDialog(project, "studioSdk", ""));
    }


    /**
     * Must cover the same container classes as getEmptyEntity so messages and placeholder entities
     * agree for each kind.
     */
    private String getEntityType(StudioOdpsEntityContainerBase container) {
        String entityType = "";
        if (container instanceof StudioOdpsTables) {
            entityType = "table";
        } else if (container instanceof StudioOdpsFunctions) {
            entityType = "function";
        } else if (container instanceof StudioOdpsResources) {
            entityType = "resource";
        }
        return entityType;
    }

    /**
     * Each placeholder is bound to the default project of the given odps and wrapped in the entity
     * type the matching container holds; other containers give null.
     */
    private OdpsEntity getEmptyEntity(StudioOdpsEntityContainerBase container, StudioOdps odps, String entityName) {
        if (container instanceof StudioOdpsTables) {
            com.aliyun.odps.compiler.meta.Table table = new EmptyStudioTable(odps.getDefaultProject(), entityName);
            return new StudioOdpsTable(table, odps);
        } else if (container instanceof StudioOdpsFunctions) {
            Function function = new EmptyStudioFunction(odps.getDefaultProject(), entityName);
            return new StudioOdpsFunctionWithOverloads(function, odps);
        } else if (container instanceof StudioOdpsResources) {
            Resource resource = new EmptyStudioResource(odps.getDefaultProject(), entityName);
            return new StudioOdpsResource(resource, odps);
        }
        return null;
    }

    private void openTableFile(StudioOdpsProject odpsProject, StudioOdpsTable table) {
        FileEditorManager manager = FileEditorManager.getInstance(project);
        // Runs in a background task because the remote path fetches table metadata over the
        // network before any editor can open.
        StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter(StudioBundle.msg("projectExplorer.tableDetail.type.check")) {
            @Override
            public void run(com.aliyun.odps.studio.component.control.ProgressIndicator pi) {
                // Local-run projects read the table from local storage as a LocalTable and need no
                // server call.
                if (odpsProject.isLocalRun()) {
                    TableEx t = new LocalTable(odpsProject.getProject(), table.getTableName());
                    VirtualFile virtualFile = getLocalTableVirtualFile(odpsProject, (LocalTable) t);
                    // Editors must open on the application's UI thread, so the open is posted
                    // there from the background task.
                    ApplicationManager.getApplication().invokeLater(() -> manager.openFile(virtualFile, false));
                } else {
                    Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess(), false);
                    String projectName = table.getProject();
                    String name = table.getName();
                    // The runner is called directly on this background thread and hands back an
                    // SDK Table, or null when no table was loaded.
                    new TableDetailRunner(odps, projectName, name, given -> {
                        Table t = (Table) given;
                        if (t == null) {
                            // With no table loaded no editor opens; the tree entity is handed to
                            // its async method with true instead.
                            table.async(true);
                        } else {
                            VirtualFile virtualFile = getTableVirtualFile(odpsProject, t);
                            ApplicationManager.getApplication().invokeLater(() -> manager.openFile(virtualFile, false));
                        }
                    }).call();
                }
            }
        });
    }

    /**
     * The alter panel gets the project and table, and the title shows them as project.table, for
     * example sales.orders.
     */
    public void openTableEditor(StudioOdpsProject odpsProject, StudioOdpsTable odpsTable) {
        DdlAlterPanel editorPanel = new DdlAlterPanel(project, odpsProject, odpsTable);
        DialogBuilder dialog = new DialogBuilder()
            .title(StudioBundle.msg("table.builder.title.alter", odpsProject.getName() + "." + odpsTable.getName()))
            .centerPanel(editorPanel);
        // Removing the default dialog actions leaves only the panel's own controls to finish or
        // cancel the editing.
        dialog.removeAllActions();
        dialog.show();
    }

    public void openCreateTableEditor(StudioOdpsProject odpsProject) {
        DdlCreatePanel editorPanel = new DdlCreatePanel(project, odpsProject);
        DialogBuilder dialog = new DialogBuilder()
            .title(StudioBundle.msg("table.builder.title.create", odpsProject.getName()))
            .centerPanel(editorPanel);
        dialog.removeAllActions();
        dialog.show();
    }

    private VirtualFile getTableVirtualFile(StudioOdpsProject odpsProject, Table table) {
        VirtualFile virtualFile;
        // Virtual views open as script files holding the view text, named project.name, for
        // example p.v; other tables open in the table detail editor through an SdkTable wrapper.
        if (table.isVirtualView()) {
            String fileName = table.getProject() + "." + table.getName();
            virtualFile = new OdpsScriptVirtualFile(
                odpsProject, fileName, table.getViewText(), true);
        } else {
            virtualFile = new OdpsTableVirtualFile(odpsProject, new SdkTable(table), null);
        }
        return virtualFile;
    }

    private VirtualFile getLocalTableVirtualFile(StudioOdpsProject odpsProject, LocalTable table) {
        VirtualFile virtualFile;
        if (table.isVirtualView()) {
            // The local name gets a [local] suffix, for example p.v[local], so a local view tab is
            // told apart from the same remote view.
            String fileName = table.getProject() + "." + table.getName() + "[local]";
            virtualFile = new OdpsScriptVirtualFile(
                odpsProject, fileName, table.getViewText(), true);
        } else {
            // A LocalTable is passed straight to the table editor, since it is already a TableEx
            // and needs no SdkTable wrapper.
            virtualFile = new OdpsTableVirtualFile(odpsProject, table, null);
        }
        return virtualFile;
    }
}
