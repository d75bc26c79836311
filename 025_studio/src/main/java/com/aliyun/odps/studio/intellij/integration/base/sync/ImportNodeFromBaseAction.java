/*
 * Adds an IDE action, offered only on a module's "scripts" directory, that downloads nodes from a
 * remote base project and writes them as local script files. actionPerformed first makes sure a
 * user is logged in, either directly or through a one-shot account listener around the login
 * action, then importNodeFromBase shows a selection dialog and runs the import as a background
 * task. That task imports either a single node (importD2File) or a whole folder tree
 * (importD2Folder), and each file passes through createFile, which may pause the background thread
 * while a conflict dialog on the event thread sets the shared conflictType and isChosenSaved
 * fields. Each written file then gets a check-point record, an optional project binding and a
 * submit mode taken from its node type.
 */
package com.aliyun.odps.studio.intellij.integration.base.sync;

import com.aliyun.odps.studio.account.AccountChangeListener;
import com.aliyun.odps.studio.account.OdpsAccount;
import com.aliyun.odps.studio.account.OdpsAkAccount;
import com.aliyun.odps.studio.account.StudioUserAccount;
import com.aliyun.odps.studio.account.controller.OdpsAccountManager;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.account.LoginUtil;
import com.aliyun.odps.studio.account.model.LoginType;
import com.aliyun.odps.studio.integration.base.FileConflictPanel;
import com.aliyun.odps.studio.integration.base.entity.BaseChildFolder;
import com.aliyun.odps.studio.integration.base.entity.BaseFolderEntity;
import com.aliyun.odps.studio.integration.base.entity.BaseNodeEntity;
import com.aliyun.odps.studio.integration.base.entity.BaseSavedRecord;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.ChildFile;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQLFileType;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.integration.account.StudioLoginAction;
import com.aliyun.odps.studio.intellij.integration.base.SyncBaseNodePanel;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.awt.EventQueue;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FilenameUtils;

/**
 * The action instance keeps per-import state in fields, so the fields below are reset at the start
 * of each background run rather than per file.
 */
public class ImportNodeFromBaseAction extends AnAction {

    /**
     * Set on every actionPerformed and read later from event-thread lambdas inside the background
     * task to open and select the created files.
     */
    private Project project;

    /**
     * Once true, later conflicts in the same import reuse the current conflictType instead of
     * asking again.
     */
    private boolean isChosenSaved;

    /**
     * Written by both the background thread (PAUSE, then polling) and the event thread (the user's
     * answer); volatile so the polling loop in createFile sees the answer.
     */
    private volatile FileConflictType conflictType = FileConflictType.CONTINUE;

    public ImportNodeFromBaseAction() {
        super(IntelliJStudioBundle.get("action.ImportNodeFromD2.text"), IntelliJStudioBundle.get("action.ImportNodeFromD2.description"), Icons.SQL_FILE);
    }

    @Override
    public void update(AnActionEvent e) {
        // Only ever disables the presentation; when every check passes the presentation is left as
        // the platform set it.
        if (null == e || !StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isImportD2NodeEnabled()
                || !isSourceDirectory(e)) {
            e.getPresentation().setEnabledAndVisible(false);
        }
    }

    /**
     * True only when exactly one directory is selected, the event has a project, that directory
     * belongs to a module and its name is exactly "scripts" (case-sensitive); a "scripts" folder
     * outside any module gives false.
     */
    public boolean isSourceDirectory(AnActionEvent action) {
        IdeView view = LangDataKeys.IDE_VIEW.getData(action.getDataContext());
        if (view != null && view.getDirectories().length == 1 && action.getProject() != null) {
            ProjectFileIndex index = ProjectRootManager.getInstance(action.getProject()).getFileIndex();
            Module module = index.getModuleForFile(view.getDirectories()[0].getVirtualFile());
            if (module != null) {
                String directoryName = view.getDirectories()[0].getVirtualFile().getName();
                return "scripts".equals(directoryName);
            }
        }
        return false;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        // Stored before the checks so the field always refers to the project of the latest
        // invocation.
        project = e.getProject();
        IdeView view = LangDataKeys.IDE_VIEW.getData(e.getDataContext());
        if (project == null || view == null || !isSourceDirectory(e)) {
            return;
        }

        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.INTEGRATION_D2_IMPORT_NODE);
        if (!LoginUtil.isLogin()) {

            // Waits for the account added by the login flow; it handles only a StudioUserAccount
            // and removes itself after handling one, so other account types leave it registered.
            AccountChangeListener changeListener = new AccountChangeListener() {
                @Override
                public void accountAdded(OdpsAccount account) {
                    // Deferred to the event thread because importNodeFromBase opens a dialog.
                    SwingUtilities.invokeLater(() -> {
                        if (account instanceof StudioUserAccount) {
                            // Only the ALI_WORK login type may import; any other type gets the
                            // same notification SyncNodeToBaseAction uses.
                            if (((StudioUserAccount) account).getLoginType() != LoginType.ALI_WORK) {
                                SyncNodeToBaseAction.showForbidNotification();
                            } else {
                                importNodeFromBase(view, ((StudioUserAccount) account).convertToAkAccount());
                            }
                            OdpsAccountManager.getInstance().listeners.remove(this);
                        }
                    });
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

            // Registered before the login action runs so the account added during login reaches
            // the listener; the callback given to StudioLoginAction unregisters it again.
            OdpsAccountManager.getInstance().listeners.add(changeListener);
            new StudioLoginAction(() -> {
                OdpsAccountManager.getInstance().listeners.remove(changeListener);
            }).actionPerformed(e);

        } else {

            // Already logged in: the account is looked up by its fixed name and cast, so it must
            // exist and be a StudioUserAccount.
            StudioUserAccount userAccount =
                    (StudioUserAccount) OdpsAccountManager.getInstance().getAccountByName("STUDIO_USER_ACCOUNT");
            if (userAccount.getLoginType() != LoginType.ALI_WORK) {
                SyncNodeToBaseAction.showForbidNotification();
            } else {
                importNodeFromBase(view, userAccount.convertToAkAccount());
            }
        }
    }

    private void importNodeFromBase(IdeView view, OdpsAkAccount akAccount) {
        // Choose root directory & project
        SyncBaseNodePanel form = new SyncBaseNodePanel(akAccount, null, null, true);
        DialogBuilder dialog = new DialogBuilder()
                .centerPanel(form)
                .title(StudioBundle.msg("odps.integrate.d2.sync.importNode.title"));

        dialog.setOkOperation(() -> {
            // Returning without closing keeps the dialog open so the user can correct the input.
            if (!form.verifyInput()) {
                return;
            }

            dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);

            StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter("Importing D2 node") {
                @Override
                public void run(ProgressIndicator progressIndicator) {
                    // Target root is <scripts dir>/<project id>/<saved name of the sync type>; for
                    // example project id 42 under /p/scripts gives /p/scripts/42/<saved name> on a
                    // Unix separator.
                    String createdDir = view.getDirectories()[0].getVirtualFile().getPath() + File.separator + form.getSelectedBaseProject().getProjectId()
                            + File.separator + form.getSyncType().getSavedName();

                    // Reset per run so a remembered choice or a cancel from an earlier import does
                    // not carry over.
                    isChosenSaved = false;
                    conflictType = FileConflictType.CONTINUE;
                    try {
                        // Folder mode imports the whole tree filtered by the chosen node types,
                        // then refreshes the file system asynchronously and selects the created
                        // root directory.
                        if (form.isChooseFolder()) {
                            importD2Folder(form.getSelectedBaseProject(), createdDir, form.getTargetFolder(),
                                    form.getSyncType(), form.getNodeTypes(), progressIndicator);

                            EventQueue.invokeLater(() -> {
                                LocalFileSystem.getInstance().refresh(true);
                                VirtualFile fileDir = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(new File(createdDir));

                                PsiDirectory psiDirectory = PsiManager.getInstance(project).findDirectory(fileDir);
                                view.selectElement(psiDirectory);
                            });
                        } else {
                            // Single-node mode imports one file, then opens it without giving it
                            // focus and selects it in the view.
                            Optional<VirtualFile> virtualFileOption =
                                    importD2File(form.getSelectedBaseProject(), createdDir, form.getTargetFolder(), form.getTargetFileName(),
                                            form.getSyncType());

                            EventQueue.invokeLater(() -> {
                                virtualFileOption.ifPresent(fileCreated -> {
                                    FileEditorManager.getInstance(project).openFile(fileCreated, false);

                                    PsiFile psiFile = PsiManager.getInstance(project).findFile(fileCreated);
                                    view.selectElement(psiFile);
                                });
                            });
                        }
                    } catch (Exception e) {
                        // A message equal to CANCLE means the user dismissed the conflict dialog,
                        // so the import stops silently; any other failure is shown and logged on
                        // the event thread.
                        if (!FileConflictType.CANCLE.toString().equals(e.getMessage())) {
                            // Show the error message in front foreground.
                            EventQueue.invokeLater(() -> {
                                StudioUIManager.getInstance().getUI().showErrorNotification("Import D2 nodes Failed",
                                        "Error message : " + e.getMessage(), null);
                                StudioManager.getInstance().getStudioLogger().warn(ImportNodeFromBaseAction.class,
                                        "Import D2 nodes Failed, Error message : " + e.getMessage(), e);
                            });
                        }
                    }
                }
            });
        });
        dialog.setHelpId(StudioHelpManagerImpl.HelpID.IMPORT_BASE_NODE.getHelpId());
        dialog.show();
    }

    /**
     * Imports the files of one folder first, then recurses depth-first into its child folders;
     * cancellation is checked before each file and each subfolder, and stopping this way returns
     * normally. All files share the same rootDirectory, and each file's own folder path picks its
     * subdirectory.
     */
    private void importD2Folder(BaseSyncProject baseProject, String rootDirectory, String targetFolder,
                                BaseSyncService.SyncType syncType, List<NodeType> nodeTypes, ProgressIndicator progressIndicator)
            throws Exception {
        BaseFolderEntity folderEntity = baseProject.listTargetFolder(targetFolder, syncType);
        List<ChildFile> fileList = folderEntity.getChildFiles();
        List<BaseChildFolder> folderList = folderEntity.getChildFolders();

        for (int i = 0; (i < fileList.size()) && !progressIndicator.isCanceled(); i++) {
            ChildFile file = fileList.get(i);
            if (checkMatchNodeType(nodeTypes, file.getFileType())) {
                importD2File(baseProject, rootDirectory, file.getFileFolderPath(), file.getFileName(),
                        syncType);
            }
        }

        for (int j = 0; (j < folderList.size()) && !progressIndicator.isCanceled(); j++) {
            importD2Folder(baseProject, rootDirectory, folderList.get(j).getAbsolutePath(), syncType, nodeTypes, progressIndicator);
        }
    }

    /**
     * Linear scan comparing ids with equals, so Long ids match by value, not identity; an empty
     * type list matches nothing.
     */
    private boolean checkMatchNodeType(List<NodeType> sourceNodeTypes, Long candidateNodeTypeId) {
        for (NodeType nodeType : sourceNodeTypes) {
            if (nodeType.getId().equals(candidateNodeTypeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns empty without writing when the node detail is null; otherwise builds the local path,
     * checks it, writes the file and configures it.
     */
    private Optional<VirtualFile> importD2File(BaseSyncProject baseProject, String rootDirectory, String d2FolderPath, String d2FileName,
                                               BaseSyncService.SyncType syncType) throws Exception {
        // The node's own folder and name come from the returned entity, so the local path may
        // differ from the arguments passed in.
        BaseNodeEntity fileEntity = baseProject.getNodeDetail(d2FolderPath, d2FileName, syncType, null);
        if (fileEntity != null) {
            ChildFile file = fileEntity.getFile();

            // Create file and write content
            String realDirectory = rootDirectory + File.separator + file.getFileFolderPathWithoutSyncType();
            // Name is the sanitised node name plus the extension of its node type.
            String fileName = genFileNameByNodeType(
                    file.getFileName(),
                    file.getFileType()
            );
            // Canonical containment check runs before anything is written, so a folder path or
            // name that resolves (for example through "..") outside rootDirectory aborts with an
            // exception.
            if (!isInsideDirectory(new File(rootDirectory), new File(realDirectory, fileName))) {
                throw new Exception("Node path is outside of the import directory: "
                        + file.getFileFolderPathWithoutSyncType());
            }
            NodeType nodeType = NodeType.getNodeTypeById(file.getFileType());
            // May return the existing file when the user chose SKIP, and may throw the CANCLE
            // exception, which propagates up to the background task.
            Optional<VirtualFile> virtualFile = createFile(fileName, realDirectory, file.getContent());

            // write check point
            virtualFile.ifPresent(createdVirtualFile -> {
                // Records the source node's account, project, full folder path, name, type and
                // sync type against the file through SyncNodeToBaseAction.writeCheckPoint; this
                // also runs for a skipped existing file.
                BaseSavedRecord lastUsedRecord = new BaseSavedRecord();
                lastUsedRecord.setAccessAkAccount(baseProject.getBaseAccount().getName());
                lastUsedRecord.setBaseProjectID(baseProject.getProjectId());
                lastUsedRecord.setNodeType(nodeType);
                // Uses the full folder path, whereas the local directory above uses the path
                // without the sync type.
                lastUsedRecord.setTargetFolder(file.getFileFolderPath());
                lastUsedRecord.setTargetFile(file.getFileName());
                lastUsedRecord.setSyncType(file.getSyncType());

                SyncNodeToBaseAction.writeCheckPoint(
                        virtualFile.get(),
                        lastUsedRecord
                );
            });

            // bind ODPS Project
            StudioOdpsProject studioOdpsProject = getOdpsProjectByName(baseProject.getProjectId());

            if (virtualFile.isPresent()) {
                // Binding only happens when a matching studio project is found by
                // getOdpsProjectByName.
                if (studioOdpsProject != null) {
                    CompilerSettingUtil.bindOdpsProjectToVirtualFile(virtualFile.get(), studioOdpsProject);
                }

                // ODPSQL files get STATEMENT mode and ODPSSCRIPT files SCRIPT mode; other node
                // types keep whatever mode they already have.
                switch (nodeType) {
                    case ODPSQL:
                        CompilerSettingUtil.bindCompilerModeToVirtualFile(
                                virtualFile.get(), CompilerSettings.SubmitMode.STATEMENT);
                        break;
                    case ODPSSCRIPT:
                        CompilerSettingUtil.bindCompilerModeToVirtualFile(
                                virtualFile.get(), CompilerSettings.SubmitMode.SCRIPT);
                        break;
                    default:
                        break;
                }
            }

            return virtualFile;
        }

        return Optional.empty();
    }

    /**
     * Canonicalisation resolves ".." and symbolic links before comparing, and Path.startsWith
     * compares whole name elements, so /a/scripts2 is not inside /a/scripts.
     */
    private static boolean isInsideDirectory(File baseDirectory, File target) throws IOException {
        Path basePath = baseDirectory.getCanonicalFile().toPath();
        Path targetPath = target.getCanonicalFile().toPath();
        return targetPath.startsWith(basePath);
    }

    /**
     * Every character other than word characters, '-', '.' and the CJK range U+4E00–U+9FA5 becomes
     * '_'; for example "daily report/v1" with an extension sql becomes "daily_report_v1.sql".
     */
    private String genFileNameByNodeType(String rawFileName, Long nodeTypeId) {
        // handle special char
        rawFileName = rawFileName.replaceAll("[^\\w-.\\u4E00-\\u9FA5]", "_");

        StringBuilder fileName = new StringBuilder(rawFileName);
        NodeType nodeType = NodeType.getNodeTypeById(nodeTypeId);
        return fileName.append(".").append(nodeType.getExtension()).toString();
    }

    /**
     * A blank name returns null without scanning. An exact match is remembered but scanning
     * continues, while a "<name>_dev" match ends the scan, so the dev project wins: projects [p,
     * p_dev] with name p give p_dev.
     */
    private StudioOdpsProject getOdpsProjectByName(String odpsProjectName) {
        if (StringUtil.isBlank(odpsProjectName)) {
            return null;
        }
        StudioOdpsProject bindOdpsProject = null;
        for (StudioOdpsProject odpsProject : StudioManager.getInstance().getStudioOdpsProjects().getProjects()) {
            if (odpsProject.getProjectName().equals(odpsProjectName + "_dev")) {
                bindOdpsProject = odpsProject;
                break;
            }
            if (odpsProject.getProjectName().equals(odpsProjectName)) {
                bindOdpsProject = odpsProject;
            }
        }
        return bindOdpsProject;
    }

    /**
     * Ensures the directory exists, resolves a clash with an existing file of the same base name,
     * then writes the content as UTF-8 (blank content gives an empty file) and returns the file as
     * seen by the IDE.
     */
    private Optional<VirtualFile> createFile(String fileName, String directory, String content) throws Exception {
        File directoryFile = new File(directory);

        if (!directoryFile.exists()) {
            // The mkdirs result is not checked; a failure shows up when the file is written.
            directoryFile.mkdirs();
        }

        File scriptFile = new File(directory, fileName);
        File existFile = getExistFile(directory, fileName);
        if (existFile != null) {
            // The existing file replaces the target, so an overwrite keeps the existing file's
            // extension, which may differ from the generated one.
            scriptFile = existFile;
            // With a remembered choice the current conflictType (SKIP or OVERWRITE) applies
            // directly and no dialog is shown.
            if (!this.isChosenSaved) {
                // PAUSE is set before the dialog is posted so the wait loop below blocks until the
                // event thread stores the answer.
                conflictType = FileConflictType.PAUSE;

                EventQueue.invokeLater(() -> {
                    FileConflictPanel fileConflictPanel =
                            new FileConflictPanel(StudioBundle.msg("odps.integrate.d2.sync.importNode.file.conflict",
                                    existFile.getName(), existFile.getParentFile().getAbsolutePath()));

                    DialogBuilder dialog = new DialogBuilder()
                            .centerPanel(fileConflictPanel)
                            .title(StudioBundle.msg("odps.integrate.d2.sync.importNode.node.exists.title"));

                    // OK stores the remember flag and either overwrite or skip; closing the dialog
                    // any other way sets CANCLE, which aborts the whole import.
                    if (dialog.showAndGet()) {
                        this.isChosenSaved = fileConflictPanel.isSavedChoose();
                        if (fileConflictPanel.isOverrideFile()) {
                            existFile.delete();
                            conflictType = FileConflictType.OVERWRITE;
                        } else {
                            conflictType = FileConflictType.SKIP;
                        }
                    } else {
                        conflictType = FileConflictType.CANCLE;
                    }
                });
            }

            // wait until the user has resolved the conflict on the UI thread
            while (conflictType.equals(FileConflictType.PAUSE)) {
                // Polls once per second; an interrupt surfaces as InterruptedException and fails
                // the import.
                TimeUnit.SECONDS.sleep(1);
            }

            // SKIP returns the existing file unchanged; CANCLE throws with a message equal to the
            // enum name, which the background task recognises; OVERWRITE deletes the file and
            // falls through to writing.
            switch (conflictType) {
                case SKIP:
                    VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(existFile);
                    return Optional.ofNullable(virtualFile);
                case CANCLE:
                    throw new Exception(FileConflictType.CANCLE.toString());
                case OVERWRITE:
                    existFile.delete();
                    break;
                default:break;
            }
        }

        // FileOutputStream truncates or creates the file either way, so the createNewFile result
        // does not matter here.
        scriptFile.createNewFile();
        FileOutputStream fileOutputStream = new FileOutputStream(scriptFile);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8));
        writer.write(StringUtil.isBlank(content) ? "" : content);
        writer.close();

        // Refreshing makes the new file visible to the IDE; a null lookup becomes an empty
        // Optional.
        VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(scriptFile);
        return Optional.ofNullable(virtualFile);
    }

    /**
     * Checks the base name with each default SQL extension in array order and returns the first
     * existing file; for "a.sql" it tries "a.<ext>" for every listed extension, so files with
     * other extensions are not treated as conflicts.
     */
    private File getExistFile(String directory, String fileName) {
        String prefixFileName = FilenameUtils.getBaseName(fileName);
        for (String sqlExtension : OdpsQLFileType.DEFAULT_EXTENSIONS) {
            String possibleFileName = prefixFileName + "." + sqlExtension;
            File file = new File(directory, possibleFileName);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * CONTINUE means no conflict decision yet, PAUSE waits for the user, and SKIP, OVERWRITE and
     * CANCLE are the user's answers; CANCLE.toString() also serves as the cancel marker in
     * exception messages.
     */
    public enum FileConflictType {
        SKIP,
        OVERWRITE,
        CANCLE,
        CONTINUE,
        PAUSE
    }
}
