/*
 * Adds an IDE action that uploads selected ODPS SQL, script and shell files, or whole folders, as
 * DataWorks nodes. The action runs only for a user logged in with the ALI_WORK login type; if
 * nobody is logged in it starts a login and waits for the account through a temporary listener.
 * The upload then runs in three steps: a background task fetches the DataWorks projects, a dialog
 * on the event thread collects the target, and a second background task queues every file on a
 * transfer controller and reports the summary. A shared static handler list maps each file to a
 * node type, and the first handler that gives a non-null result decides it.
 */
package com.aliyun.odps.studio.intellij.integration.base.sync;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import com.aliyun.odps.studio.account.AccountChangeAdaptor;
import com.aliyun.odps.studio.account.AccountChangeListener;
import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.account.OdpsAccount;
import com.aliyun.odps.studio.account.OdpsAkAccount;
import com.aliyun.odps.studio.account.StudioUserAccount;
import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.account.model.LoginType;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.BaseConstant;
import com.aliyun.odps.studio.integration.base.entity.BaseSavedRecord;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.DataWorksSyncSummary;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.DataWorksIntegrationUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.integration.account.StudioLoginAction;
import com.aliyun.odps.studio.intellij.integration.base.FileTypeHandler;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.swing.SwingUtilities;

public class DataWorksUploadAction extends AnAction {
    /**
     * Shared by every instance and consulted in insertion order, so the built-in handler below
     * always runs before any handler added through addFileTypeHandler.
     */
    private static List<FileTypeHandler> handlers = new ArrayList<>();
    /**
     * Set by update and actionPerformed from the event and read later by getNodeType,
     * genDefaultBaseRecord and the upload dialog, so those methods see the project of the most
     * recent event.
     */
    private Project project;

    static {
        // Built-in handler: a file with the shell extension is a SHELL node; an ODPS script source
        // file becomes ODPSQL in STATEMENT submit mode or ODPSSCRIPT in SCRIPT mode; any other
        // file or mode yields null, so the next handler gets a chance.
        handlers.add(((project, virtualFile) -> {
            if (virtualFile != null && NodeType.SHELL.getExtension().equals(virtualFile.getExtension())) {
                return NodeType.SHELL;
            }
            if (ConfigUtil.isSourceOdpsScriptFile(project, virtualFile)) {
                CompilerSettings.SubmitMode submitMode = CompilerSettingUtil.readCompilerModeFromVirtualFile(virtualFile);
                switch (submitMode) {
                    case STATEMENT:
                        return NodeType.ODPSQL;
                    case SCRIPT:
                        return NodeType.ODPSSCRIPT;
                    default:
                        break;
                }
            }
            return null;
        }));
    }

    public DataWorksUploadAction() {
        super(IntelliJStudioBundle.get("action.integration.dataWorks.uploadNode.text"));
    }

    /**
     * 更新时候调用，enable状态控制在此处完成
     */
    @Override
    public void update(AnActionEvent e) {
        // Hides the action when the import-node setting is off.
        if (null == e || !StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isImportD2NodeEnabled()) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }
        project = e.getProject();
        // Hides the action when nothing is selected.
        VirtualFile[] files = e.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY);

        if (files == null || files.length == 0) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }
        // With one selection the action stays visible only for a directory or a file that some
        // handler maps to a node type; with several selections the presentation is left as it is
        // and unsupported files are filtered later in uploadFile.
        if (files.length == 1) {
            VirtualFile file = files[0];
            if (file.isDirectory() || getNodeType(file) != null) {
                return;
            } else {
                e.getPresentation().setEnabledAndVisible(false);
            }
        }
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        project = e.getProject();
        // Gated by the sync setting, which differs from the import setting that update checks.
        if (project == null || !StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isSyncD2Enabled()) {
            return;
        }

        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.INTEGRATION_D2_SYNC_NODE);
        VirtualFile[] files = e.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY);
        // Not logged in: a one-off listener waits for the account that the login adds, then
        // applies the same login-type check as the logged-in branch below.
        if (!LoginUtil.isLogin()) {
            AccountChangeListener changeListener = new AccountChangeAdaptor() {
                @Override
                public void accountAdded(OdpsAccount account) {
                    // Hands the work to the Swing event thread, since the upload starts with
                    // dialogs.
                    SwingUtilities.invokeLater(() -> {
                        if (account instanceof StudioUserAccount) {
                            // forbid public network login user
                            if (((StudioUserAccount) account).getLoginType() != LoginType.ALI_WORK) {
                                showForbidNotification();
                            } else {
                                uploadToDataWorks(files, ((StudioUserAccount) account).convertToAkAccount());
                            }

                            // remove this temp listener
                            OdpsAccountManager.getInstance().listeners.remove(this);
                        }
                    });
                }
            };
            OdpsAccountManager.getInstance().listeners.add(changeListener);
            // prompt user to login
            StudioLoginAction loginAction = new StudioLoginAction(() -> {
                OdpsAccountManager.getInstance().listeners.remove(changeListener);
            });
            loginAction.actionPerformed(e);
        } else {
            // Already logged in: the user account is looked up by its fixed name and cast to
            // StudioUserAccount.
            StudioUserAccount userAccount = (StudioUserAccount) OdpsAccountManager.getInstance().getAccountByName("STUDIO_USER_ACCOUNT");
            if (userAccount.getLoginType() != LoginType.ALI_WORK) {
                showForbidNotification();
            } else {
                uploadToDataWorks(files, userAccount.convertToAkAccount());
            }
        }
    }

    /**
     * Shows the public-network warning on the event thread; on that thread the text comes from the
     * message bundle, from any other thread a fixed English text is posted to the event queue
     * instead.
     */
    public static void showForbidNotification() {
        if (SwingUtilities.isEventDispatchThread()) {
            StudioUIManager.getInstance().getUI().showWarnNotifications("Warnning",
                    StudioBundle.msg("odps.project.action.aliyunUser.forbid.message"), "", null);
        } else {
            EventQueue.invokeLater(() -> {
                StudioUIManager.getInstance().getUI().showWarnNotifications("Warnning",
                        "Public network user can't use current operation.", "", null);
            });
        }
    }

    /**
     * Asks for confirmation when the selected files are spread over several folders, gathers the
     * node types and the last saved target on the calling thread, then fetches the DataWorks
     * projects in the background and opens the target dialog on the event thread.
     */
    public void uploadToDataWorks(VirtualFile[] virtualFiles, OdpsAkAccount akAccount) {
        int result = 0;
        // result starts at 0, the value a Yes answer returns, so when all files share a folder the
        // method continues as if confirmed; a No answer returns early.
        if (!checkUnderSameFolder(virtualFiles)) {
            result = Messages.showYesNoDialog(project, StudioBundle.msg("odps.integrate.d2.sync.upload.notUnderSameFolder.confirm.message"), "", null);
        }
        if (result != 0) {
            return;
        }
        List<NodeType> nodeTypes = getSupportNodeTypes(virtualFiles);
        BaseSavedRecord lastSaveRecord = readLastSavedRecord(virtualFiles);
        StudioTaskManager.getInstance().runBackgroundTask(
                new BackgroundTaskAdapter(StudioBundle.msg("odps.integrate.d2.sync.fetch.projects")) {
                    @Override
                    public void run(ProgressIndicator progressIndicator) {
                        List<BaseSyncProject> baseSyncProjects = Lists.newArrayList();
                        try {
                            // A failed fetch is logged and reported to the user; the list stays
                            // empty and the next check ends the task without a dialog.
                            baseSyncProjects = RemoteProxy.fetchBaseProjects(akAccount);
                        } catch (Exception e) {
                            StudioManager.getInstance().getStudioLogger().error(
                                    DataWorksUploadAction.class,
                                    "List DataWorks projects failed", e);
                            StudioUIManager.getInstance().getUI().showErrorNotification("Failed",
                                    StudioBundle.msg("odps.integrate.d2.sync.list.project.error", akAccount.getName(), e.getMessage()),
                                    null);
                        }
                        if (CollectionsUtil.isEmpty(baseSyncProjects)) {
                            return;
                        }
                        // The panel is built from the fetched projects, allowed node types and
                        // saved record, and is handed to the event thread for display.
                        DataWorksTransferPanel syncBaseNodePanel = new DataWorksTransferPanel(baseSyncProjects, nodeTypes, lastSaveRecord, false);
                        EventQueue.invokeLater(() -> {
                            final DialogBuilder dialog = new DialogBuilder()
                                    .centerPanel(syncBaseNodePanel)
                                    .title(StudioBundle.msg("odps.integrate.d2.sync.upload.title"));
                            // The OK handler returns without closing while verifyInput fails, so
                            // the dialog stays open for correction; on valid input it closes and
                            // starts the upload task.
                            dialog.setOkOperation(() -> {
                                if (!syncBaseNodePanel.verifyInput()) {
                                    return;
                                }
                                dialog.getDialogWrapper().close(0);
                                uploadBackground(project, syncBaseNodePanel, virtualFiles);
                            });
                            dialog.setHelpId(StudioHelpManagerImpl.HelpID.SYNC_BASE_NODE.getHelpId());
                            dialog.show();
                        });
                    }
                });
    }

    // check all virtualFiles are under same folder
    private boolean checkUnderSameFolder(VirtualFile[] virtualFiles) {
        if (virtualFiles.length == 1) {
            return true;
        }
        boolean isUnderSameFolder = true;
        VirtualFile firstFile = virtualFiles[0];
        for (int i = 1; i < virtualFiles.length; i++) {
            VirtualFile otherFile = virtualFiles[i];
            if (otherFile.getParent() != null && otherFile.getParent().exists()) {
                if (firstFile.getParent() == null || !firstFile.getParent().exists()) {
                    isUnderSameFolder = false;
                } else {
                    isUnderSameFolder = isUnderSameFolder
                            && firstFile.getParent().getPath().equals(otherFile.getParent().getPath());
                }
            } else {
                // The other file has no existing parent, so it matches only when the first file
                // also has none.
                isUnderSameFolder = isUnderSameFolder
                        && (firstFile.getParent() == null || !firstFile.getParent().exists());
            }
            // Stops at the first mismatch, since the result can no longer become true.
            if (!isUnderSameFolder) {
                break;
            }
        }
        return isUnderSameFolder;
    }

    /**
     * Queues every selected file or folder on one transfer controller with the target the dialog
     * collected, then blocks in waitSession until the queued uploads finish and reports the
     * summary.
     */
    private void uploadBackground(Project project, DataWorksTransferPanel syncBaseNodePanel, VirtualFile[] virtualFiles) {
        StudioTaskManager.getInstance().runBackgroundTask(
                new BackgroundTaskAdapter("uploading to DataWorks...") {
                    @Override
                    public void run(ProgressIndicator progressIndicator) {
                        DataWorksTransferController controller = new DataWorksTransferController(
                                project, syncBaseNodePanel.getSelectedBaseProject(),
                                progressIndicator,
                                true);
                        // Directories expand recursively into their files; a single file also
                        // receives the target file name from the panel.
                        Arrays.stream(virtualFiles).forEach(virtualFile -> {
                            if (virtualFile.isDirectory()) {
                                uploadFolder(controller, virtualFile,
                                        syncBaseNodePanel.getSyncType(),
                                        syncBaseNodePanel.getTargetFolder());
                            } else {
                                uploadFile(controller, virtualFile,
                                        syncBaseNodePanel.getTargetFileName(),
                                        syncBaseNodePanel.getSyncType(),
                                        syncBaseNodePanel.getTargetFolder());
                            }
                        });
                        try {
                            // Any exception while waiting is logged and shown as an error
                            // notification instead of the summary.
                            DataWorksSyncSummary summary = controller.waitSession();
                            showNotification(summary);
                        } catch (Exception e) {
                            StudioManager.getInstance().getStudioLogger().error(DataWorksUploadAction.class,
                                    StudioBundle.msg("odps.integrate.d2.sync.upload.error.message", e.getMessage()), e);
                            StudioUIManager.getInstance().getUI().showErrorNotification("Failed",
                                    StudioBundle.msg("odps.integrate.d2.sync.upload.error.message", e.getMessage()), null);
                        }
                    }
                });
    }

    /**
     * Walks a directory depth-first and appends each directory name to the DataWorks folder path;
     * e.g. target "tasks/" with folder etl holding a.sql uploads a.sql into "tasks/etl/". Files
     * found this way keep their own names, since the file name passed on is null.
     */
    private void uploadFolder(DataWorksTransferController uploadController, VirtualFile virtualFile,
                              BaseSyncService.SyncType syncType, String dataWorksFolder) {
        if (virtualFile.isDirectory()) {
            String folderPath = dataWorksFolder + virtualFile.getName() + "/";
            for (VirtualFile childFile : virtualFile.getChildren()) {
                uploadFolder(uploadController, childFile, syncType, folderPath);
            }
        } else {
            uploadFile(uploadController, virtualFile, null, syncType, dataWorksFolder);
        }
    }

    /**
     * Resolves the node type and skips, with only a log entry, any file the chosen sync type does
     * not accept; accepted files are queued asynchronously on the controller.
     */
    private void uploadFile(DataWorksTransferController controller, VirtualFile virtualFile, String fileName,
                            BaseSyncService.SyncType syncType, String dataWorksFolder) {
        NodeType nodeType = getNodeType(virtualFile);
        if (!checkUploadSupportable(syncType, nodeType)) {
            StudioManager.getInstance().getStudioLogger().error(
                    DataWorksUploadAction.class,
                    String.format("local file %s is forbidden to upload to %s",
                            virtualFile.getPath() + virtualFile.getName(),
                            dataWorksFolder));
            return;
        }
        controller.asyncUploadToDataWorks(virtualFile, fileName, dataWorksFolder, syncType, nodeType);
    }

    /**
     * No node type means no upload. TEMP_QUERY accepts ODPSQL and SHELL, MANUAL_TASKS accepts only
     * ODPSQL, and any other sync type accepts every recognized node type.
     */
    private boolean checkUploadSupportable(BaseSyncService.SyncType syncType, NodeType nodeType) {
        if (nodeType == null) {
            return false;
        }
        if (syncType == BaseSyncService.SyncType.TEMP_QUERY) {
            return nodeType == NodeType.ODPSQL || nodeType == NodeType.SHELL;
        } else if (syncType == BaseSyncService.SyncType.MANUAL_TASKS) {
            return nodeType == NodeType.ODPSQL;
        } else {
            return true;
        }
    }

    /**
     * Returns the first non-null type from the handlers in registration order, or null when the
     * file or the project field is null or no handler recognizes the file.
     */
    private NodeType getNodeType(VirtualFile virtualFile) {
        if (virtualFile == null || project == null) {
            return null;
        }
        for (FileTypeHandler handler : handlers) {
            NodeType nodeType = handler.getNodeType(project, virtualFile);
            if (nodeType != null) {
                return nodeType;
            }
        }
        return null;
    }

    /**
     * Builds the finish notification with a link that opens DataWorks; when the summary counts
     * failures, the message switches to the error variant and adds a link that runs the ShowLog
     * action.
     */
    private void showNotification(DataWorksSyncSummary summary) {
        String jump = "jumpToDataWorks";
        Map<String, StudioUI.StudioNotificationsListener> notificationMap = Maps.newHashMap();
        // The link names passed to the bundle message are also the keys of the listener map, which
        // ties each link in the text to its handler.
        String message = StudioBundle.msg("odps.integrate.d2.sync.upload.finished.summary", summary, jump);
        notificationMap.put(jump, DataWorksIntegrationUtil.buildUrlNotificationListener("https://datastudio.example/"));

        if (summary.getFailedNum() > 0) {
            String openLog = "openLog";
            notificationMap.put(openLog, () -> {
                AnAction action = ActionManager.getInstance().getAction("ShowLog");
                if (action != null) {
                    // The action is invoked with a null event.
                    action.actionPerformed(null);
                }
            });
            message = StudioBundle.msg("odps.integrate.d2.sync.upload.finished.summaryWithError",
                    summary, openLog, jump);
        }
        StudioUIManager.getInstance().getUI().showInfoNotification("Upload Finished", message, notificationMap);
    }

    /**
     * Appends a handler to the shared static list; it is consulted after all handlers registered
     * before it, across all instances.
     */
    public static void addFileTypeHandler(FileTypeHandler handler) {
        handlers.add(handler);
    }

    /**
     * Offers all four node types for a directory or a multiple selection; for a single file only
     * its detected type is offered, which is null when no handler recognizes it.
     */
    public List<NodeType> getSupportNodeTypes(VirtualFile[] virtualFiles) {
        List<NodeType> nodeTypes = Lists.newArrayList();
        if (virtualFiles.length == 1) {
            VirtualFile virtualFile = virtualFiles[0];
            if (virtualFile.isDirectory()) {
                nodeTypes.addAll(Lists.newArrayList(NodeType.ODPSQL, NodeType.ODPSSCRIPT, NodeType.PYODPS, NodeType.SHELL));
            } else {
                nodeTypes.add(getNodeType(virtualFile));
            }
        } else {
            nodeTypes.addAll(Lists.newArrayList(NodeType.ODPSQL, NodeType.ODPSSCRIPT, NodeType.PYODPS, NodeType.SHELL));
        }
        return nodeTypes;
    }

    /**
     * Uses the checkpoint stored for a single plain file; for a directory, several files, or no
     * checkpoint, it falls back to a default derived from the folder path, which may itself be
     * null.
     */
    public BaseSavedRecord readLastSavedRecord(VirtualFile[] virtualFiles) {
        BaseSavedRecord baseSavedRecord = null;
        if (virtualFiles.length == 1) {
            VirtualFile file = virtualFiles[0];
            if (!file.isDirectory()) {
                baseSavedRecord = DataWorksIntegrationUtil.<BaseSavedRecord>readCheckPoint(
                        file, DataWorksIntegrationUtil.BASE_CHECK_POINT);
            }
        }
        if (baseSavedRecord == null) {
            baseSavedRecord = genDefaultBaseRecord(virtualFiles);
        }
        return baseSavedRecord;
    }

    /**
     * Gives up with null when the files are not in one folder. The DataWorks project id comes from
     * the file's ODPS project when there is one, otherwise from group 1 of the folder pattern; the
     * pattern also yields the sync type and an optional subfolder.
     */
    private BaseSavedRecord genDefaultBaseRecord(VirtualFile[] files) {
        if (!checkUnderSameFolder(files)) {
            return null;
        }
        VirtualFile file = files[0];
        String projectId = null;
        String targetFolder = null;
        String targetFileName = null;
        BaseSyncService.SyncType syncType = null;
        StudioOdpsProject studioOdpsProject = ConfigUtil.getFileOdpsProject(project, file);
        if (studioOdpsProject != null) {
            projectId = studioOdpsProject.getServiceProject().getBaseProject();
        }
        // The parent is dereferenced directly here, so the first file is expected to have one.
        if (file.getParent().exists()) {
            String filePath = file.getParent().getPath();
            Matcher matcher = BaseConstant.FOLDER_PARSE_PATTERN.matcher(filePath);
            if (matcher.matches()) {
                if (projectId == null) {
                    projectId = matcher.group(1);
                }
                String savedName = matcher.group(2);
                // Group 2 picks the sync type, and the target folder starts with that type's
                // folder name plus "/".
                syncType = BaseSyncService.SyncType.asSyncType(savedName);
                targetFolder = syncType.getFolderName() + "/";
                // Group 4, when present, is appended as a subfolder, again ending in "/".
                if (matcher.group(4) != null) {
                    targetFolder = targetFolder + matcher.group(4) + "/";
                }
                // For one file the default target name is the file name without its extension;
                // e.g. "query.sql" with extension "sql" finds ".sql" at 5 and gives "query".
                if (files.length == 1 && file.getName().lastIndexOf("." + file.getExtension()) != -1) {
                    targetFileName = file.getName().substring(0, file.getName().lastIndexOf("." + file.getExtension()));
                }
            }
        }
        // Without a project id no default is offered. When the pattern does not match, the record
        // keeps only the project id, and sync type, folder and file name stay null.
        if (projectId == null) {
            return null;
        }
        BaseSavedRecord baseSavedRecord = new BaseSavedRecord();
        baseSavedRecord.setBaseProjectID(projectId);
        baseSavedRecord.setSyncType(syncType);
        baseSavedRecord.setTargetFolder(targetFolder);
        baseSavedRecord.setTargetFile(targetFileName);
        return baseSavedRecord;
    }
}
