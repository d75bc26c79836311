/*
 * Runs an IDE action on a module's "scripts" directory that downloads DataWorks nodes into it.
 * actionPerformed makes sure the user is logged in, waiting for an added account if needed. It
 * lets only ALI_WORK logins continue. downloadFromDataWorks then fetches the projects in a
 * background task, shows the transfer dialog on the event thread, and on OK hands the choice to
 * downloadBackground. That second background task queues asynchronous downloads through a
 * DataWorksTransferController, recursing for folders, waits for the session, reports the summary
 * and selects the downloaded folder or file in the view.
 */
package com.aliyun.odps.studio.intellij.integration.base.sync;

import com.google.common.collect.Lists;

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
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.entity.BaseChildFolder;
import com.aliyun.odps.studio.integration.base.entity.BaseFolderEntity;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.ChildFile;
import com.aliyun.odps.studio.integration.base.entity.DataWorksSyncSummary;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.integration.account.StudioLoginAction;
import com.aliyun.odps.studio.intellij.integration.base.sync.task.DownloadTask;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;

import java.awt.EventQueue;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public class DataWorksDownloadAction extends AnAction {

    /**
     * Set on each actionPerformed and read later by the dialog's OK handler and by selectElement,
     * so it always holds the project of the latest invocation.
     */
    private Project project;

    public DataWorksDownloadAction() {
        super(IntelliJStudioBundle.get("action.ImportNodeFromD2.text"));
    }

    @Override
    public void update(AnActionEvent e) {
        // The action is hidden and disabled when the import setting is off or the selection is not
        // a module's scripts directory; otherwise the presentation is left unchanged.
        if (null == e ||
                !StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isImportD2NodeEnabled()) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }
        if (!isSourceDirectory(e)) {
            e.getPresentation().setEnabledAndVisible(false);
            return;
        }
    }

    /**
     * 判断选中的唯一目录是否属于某个 module 且名为 scripts
     */
    public boolean isSourceDirectory(AnActionEvent action) {
        IdeView view = LangDataKeys.IDE_VIEW.getData(action.getDataContext());
        // Only exactly one selected directory counts; several selected directories or an event
        // without a project give false.
        if (view != null && view.getDirectories().length == 1 && action.getProject() != null) {
            ProjectFileIndex index = ProjectRootManager.getInstance(action.getProject())
                    .getFileIndex();
            // The directory must belong to a module, and its name must equal "scripts" exactly,
            // case included, so a directory named "Scripts" is rejected.
            final Module module = index.getModuleForFile(view.getDirectories()[0].getVirtualFile());
            if (module != null) {
                String directoryName = view.getDirectories()[0].getVirtualFile().getName();
                return "scripts".equals(directoryName);
            }
        }
        return false;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        project = e.getProject();
        IdeView view = LangDataKeys.IDE_VIEW.getData(e.getDataContext());
        // Repeats the checks from update, so later code such as buildRootFolder can rely on
        // exactly one selected directory.
        if (project == null || view == null || !isSourceDirectory(e)) {
            return;
        }
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.INTEGRATION_D2_IMPORT_NODE);
        if (!LoginUtil.isLogin()) {
            // When not logged in, a listener waits for the account the login adds and continues
            // from it. It removes itself after the first StudioUserAccount; other account types
            // leave it registered.
            AccountChangeListener changeListener = new AccountChangeAdaptor() {
                @Override
                public void accountAdded(OdpsAccount account) {
                    // Account events are handed to the Swing event thread before a notification is
                    // shown or the download starts.
                    SwingUtilities.invokeLater(() -> {
                        if (account instanceof StudioUserAccount) {
                            if (((StudioUserAccount)account).getLoginType() != LoginType.ALI_WORK) {
                                DataWorksUploadAction.showForbidNotification();
                            } else {
                                downloadFromDataWorks(view, ((StudioUserAccount)account).convertToAkAccount());
                            }
                            OdpsAccountManager.getInstance().listeners.remove(this);
                        }
                    });
                }
            };
            OdpsAccountManager.getInstance().listeners.add(changeListener);
            // The callback given to the login action also unregisters the listener, so its removal
            // does not depend only on an account being added.
            new StudioLoginAction(() -> {
                OdpsAccountManager.getInstance().listeners.remove(changeListener);
            }).actionPerformed(e);
        } else {
            // When already logged in, the account is looked up by the fixed name
            // "STUDIO_USER_ACCOUNT" and cast to StudioUserAccount; only ALI_WORK logins go on,
            // with an AK account converted from it.
            StudioUserAccount account = (StudioUserAccount)OdpsAccountManager.getInstance()
                    .getAccountByName("STUDIO_USER_ACCOUNT");
            if (account.getLoginType() != LoginType.ALI_WORK) {
                DataWorksUploadAction.showForbidNotification();
            } else {
                downloadFromDataWorks(view, account.convertToAkAccount());
            }
        }
    }

    private void downloadFromDataWorks(IdeView view, OdpsAkAccount akAccount) {
        // The node types are computed once and shared with the panel, which offers them for
        // choosing.
        List<NodeType> nodeTypes = getSupportNodeTypes();
        StudioTaskManager.getInstance().runBackgroundTask(
                new BackgroundTaskAdapter(StudioBundle.msg("odps.integrate.d2.sync.fetch.projects")) {
                    @Override
                    public void run(ProgressIndicator progressIndicator) {
                        // The list starts empty, so a failed fetch, after its error is logged and
                        // shown, falls through to the empty check below and ends the task without
                        // a dialog; an empty project list from the server ends it the same way.
                        List<BaseSyncProject> baseSyncProjects = Lists.newArrayList();
                        try {
                            baseSyncProjects = RemoteProxy.fetchBaseProjects(akAccount);
                        } catch (Exception e) {
                            StudioManager.getInstance().getStudioLogger().error(DataWorksDownloadAction.class,
                                    StudioBundle.msg("odps.integrate.d2.sync.list.project.error",
                                            akAccount.getName(), e.getMessage()), e);
                            StudioUIManager.getInstance().getUI().showErrorNotification("Failed",
                                    StudioBundle.msg("odps.integrate.d2.sync.list.project.error",
                                            akAccount.getName(), e.getMessage()), null);
                        }
                        if (CollectionsUtil.isEmpty(baseSyncProjects)) {
                            return;
                        }
                        // 打开选择下载内容的对话框
                        DataWorksTransferPanel form = new DataWorksTransferPanel(baseSyncProjects, nodeTypes, null, true);
                        EventQueue.invokeLater(() -> {
                            DialogBuilder dialog = new DialogBuilder().centerPanel(form)
                                    .title(StudioBundle.msg("odps.integrate.d2.sync.download.title"));
                            // With invalid input the dialog stays open; otherwise it closes with
                            // OK_EXIT_CODE and the download starts in a separate background task.
                            dialog.setOkOperation(() -> {
                                if (!form.verifyInput()) {
                                    return;
                                }
                                dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
                                downloadBackground(project, view, form);
                            });
                            dialog.setHelpId(StudioHelpManagerImpl.HelpID.IMPORT_BASE_NODE.getHelpId());
                            dialog.show();
                        });
                    }
                });
    }

    private void downloadBackground(Project project, IdeView view, DataWorksTransferPanel form) {
        StudioTaskManager.getInstance().runBackgroundTask(
                new BackgroundTaskAdapter(StudioBundle.msg("odps.integrate.d2.sync.downloading")) {
                    @Override
                    public void run(ProgressIndicator progressIndicator) {
                        DataWorksTransferController controller = new DataWorksTransferController(project, form.getSelectedBaseProject(),
                                progressIndicator, true);
                        // The local root is the selected directory, then the project id, then the
                        // sync type's saved name, for example <scripts dir>/42/<saved name> for
                        // project 42.
                        String rootFolder = buildRootFolder(view, form);
                        // Folder mode lists the remote tree and queues every matching file; a
                        // listing failure ends the task before waiting. File mode queues one
                        // download.
                        if (form.isChooseFolder()) {
                            try {
                                downloadFolder(controller, rootFolder, form.getTargetFolder(), form.getSyncType(),
                                        form.getNodeTypes());
                            } catch (Exception e) {
                                StudioManager.getInstance().getStudioLogger()
                                        .error(DataWorksDownloadAction.class,
                                                String.format("list data works folder failed, folder: [%s]",
                                                        form.getTargetFolder()));
                                StudioUIManager.getInstance().getUI().showErrorNotification("Download failed",
                                        StudioBundle.msg("odps.integrate.d2.sync.listNodes.error.message", e.getMessage()),
                                        null);
                                return;
                            }
                        } else {
                            downloadFile(controller, rootFolder, form.getTargetFolder(), form.getTargetFileName(),
                                    form.getSyncType(), form.getSelectedFileNodeType());
                        }
                        try {
                            // Waits on the controller's session for the queued downloads, then
                            // reports the resulting summary before selecting the result in the
                            // view.
                            DataWorksSyncSummary summary = controller.waitSession();
                            showNotification(summary);
                            if (form.isChooseFolder()) {
                                String downloadFolder = buildLocalPath(rootFolder, form.getTargetFolder(), null,
                                        form.getSyncType());
                                selectElement(view, downloadFolder, true);
                            } else {
                                // The local file name is built from the chosen name and the node
                                // type id through DownloadTask.genFileNameByNodeType, the same
                                // helper that task offers for naming downloaded files.
                                String fileName = DownloadTask.genFileNameByNodeType(form.getTargetFileName(), form.getSelectedFileNodeType().getId());
                                String downloadFile = buildLocalPath(rootFolder, form.getTargetFolder(), fileName,
                                        form.getSyncType());
                                selectElement(view, downloadFile, false);
                            }
                        } catch (Exception e) {
                            StudioManager.getInstance().getStudioLogger().error(DataWorksDownloadAction.class,
                                    StudioBundle.msg("odps.integrate.d2.sync.download.error.message", e.getMessage()), e);
                            StudioUIManager.getInstance().getUI().showErrorNotification("Download from DataWorks Failed",
                                    StudioBundle.msg("odps.integrate.d2.sync.download.error.message", e.getMessage()),
                                    null);
                        }
                    }
                });
    }

    /**
     * @return 所有非函数节点类型
     */
    private List<NodeType> getSupportNodeTypes() {
        // Keeps every NodeType whose isFunction is false, in the enum's declaration order.
        List<NodeType> nodeTypes = Lists.newArrayList();
        Arrays.stream(NodeType.values())
                .filter(nodeType -> !nodeType.isFunction())
                .forEach(nodeType -> nodeTypes.add(nodeType));
        return nodeTypes;
    }

    private void downloadFolder(DataWorksTransferController controller,
                                String rootDirectory,
                                String targetFolder, BaseSyncService.SyncType syncType,
                                List<NodeType> nodeTypes) throws Exception {
        // There is one remote listing per folder. An exception from any nested listing goes up to
        // downloadBackground, which stops without waiting, though downloads queued before the
        // failure were already started.
        BaseFolderEntity folderEntity = controller.getBaseSyncProject()
                .listTargetFolder(targetFolder, syncType);
        List<ChildFile> fileList = folderEntity.getChildFiles();
        List<BaseChildFolder> folderList = folderEntity.getChildFolders();
        // Each matching file is queued with its own folder path from the listing, not with the
        // folder being listed, so the local layout follows the remote one.
        fileList.stream()
                .filter(file -> checkMatchNodeType(nodeTypes, file.getFileType()))
                .forEach(file -> downloadFile(controller, rootDirectory, file.getFileFolderPath(), file.getFileName(),
                        syncType, NodeType.getNodeTypeById(file.getFileType())));
        // Subfolders are visited by absolute path, so the recursion depth equals the depth of the
        // remote tree.
        for (BaseChildFolder folder : folderList) {
            downloadFolder(controller, rootDirectory, folder.getAbsolutePath(), syncType, nodeTypes);
        }
    }

    private void downloadFile(DataWorksTransferController controller, String rootDirectory,
                              String targetFolder, String targetFileName,
                              BaseSyncService.SyncType syncType, NodeType nodeType) {
        // Only queues the download; its result shows up in the summary from waitSession.
        controller.asyncDownloadFromDataWorks(rootDirectory, targetFolder, targetFileName, syncType, nodeType);
    }

    private boolean checkMatchNodeType(List<NodeType> sourceNodeTypes, Long candidateNodeTypeId) {
        for (NodeType nodeType : sourceNodeTypes) {
            // Linear search by id; a file whose type id matches no supported type is skipped by
            // downloadFolder.
            if (nodeType.getId().equals(candidateNodeTypeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 拼接本地下载根目录路径
     */
    private String buildRootFolder(IdeView view, DataWorksTransferPanel form) {
        // Takes the first selected directory, which isSourceDirectory has proven to be the only
        // one.
        return view.getDirectories()[0].getVirtualFile().getPath()
                + File.separator
                + form.getSelectedBaseProject().getProjectId()
                + File.separator
                + form.getSyncType().getSavedName();
    }

    private String buildLocalPath(String localRootFolder, String dataWorksFolder, String dataWorksFileName,
                                  BaseSyncService.SyncType syncType) {
        StringBuilder path = new StringBuilder();
        // One trailing separator is dropped, so "/a/b/" becomes "/a/b".
        if (localRootFolder.endsWith(File.separator)) {
            path.append(localRootFolder.subSequence(0, localRootFolder.lastIndexOf(File.separator)));
        } else {
            path.append(localRootFolder);
        }
        // remove the sync type folder name prefix
        String folder = dataWorksFolder;
        if (dataWorksFolder.startsWith(syncType.getFolderName())) {
            folder = dataWorksFolder.replaceFirst(syncType.getFolderName(), "");
        }
        // replace dir char and remove heading & trailing slash
        folder = folder.replace("/", File.separator);
        // Only one trailing and one leading separator are stripped here.
        if (folder.endsWith(File.separator)) {
            folder = folder.substring(0, folder.lastIndexOf(File.separator));
        }
        if (folder.startsWith(File.separator)) {
            folder = folder.substring(File.separator.length());
        }
        // If nothing is left of the folder, the root alone is returned and no file name is
        // appended.
        if (StringUtil.isNotBlank(folder)) {
            path.append(File.separator).append(folder);
            if (StringUtil.isNotBlank(dataWorksFileName)) {
                path.append(File.separator).append(dataWorksFileName);
            }
            return path.toString();
        } else {
            // 文件直接在根目录
            return path.toString();
        }
    }

    private void selectElement(IdeView view, String elementPath, boolean isFolder) {
        File element = new File(elementPath);
        // Nothing is selected when the download did not create the path.
        if (!element.exists()) {
            return;
        }
        // The refresh and PSI lookup run later on the event thread with NON_MODAL, that is, only
        // once no modal dialog is open.
        ApplicationManager.getApplication().invokeLater(() -> {
            // Refreshing makes the virtual file system see files that were just written to disk.
            VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(element);
            if (virtualFile == null) {
                return;
            }
            Object o;
            if (isFolder) {
                // A folder is looked up as a PSI directory and a file as a PSI file; if either
                // lookup finds nothing, the selection is skipped.
                o = PsiManager.getInstance(project).findDirectory(virtualFile);
            } else {
                o = PsiManager.getInstance(project).findFile(virtualFile);
            }
            if (o == null) {
                return;
            }
            view.selectElement((PsiElement)o);
        }, ModalityState.NON_MODAL);
    }

    private void showNotification(DataWorksSyncSummary summary) {
        String message =
                StudioBundle.msg("odps.integrate.d2.sync.download.finished.summary", summary);
        Map<String, StudioUI.StudioNotificationsListener> notificationMap = null;
        // The log link is added only when some downloads failed; the key "openLog" ties the link
        // in the message to its listener, which runs the ShowLog action with a null event.
        if (summary.getFailedNum() > 0) {
            String openLog = "openLog";
            notificationMap = new HashMap<>();
            notificationMap.put(openLog, (StudioUI.StudioNotificationsListener)() -> {
                AnAction action = ActionManager.getInstance().getAction("ShowLog");
                if (action != null) {
                    action.actionPerformed(null);
                }
            });
            // The error variant of the message replaces the plain summary and carries the link key
            // next to the summary.
            message = StudioBundle.msg("odps.integrate.d2.sync.download.finished.summaryWithError", summary, openLog);
        }
        StudioUIManager.getInstance().getUI().showInfoNotification("Download Finished", message, notificationMap);
    }
}
