/*
 * Menu action that adds a file as a resource to an ODPS project, either locally or remotely, and
 * can also sync it to a DataWorks folder. actionPerformed opens a dialog prefilled from the
 * selected file and any saved DataWorks checkpoint. On OK the input is validated, the dialog
 * closes, and the form is handed to a background task. That task adds the resource and starts a
 * separate metadata notification task. It then shows either the sync summary or a success
 * notification, while failures are written to the form's error message and to the logger.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.Odps;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.development.AddResourcePanel;
import com.aliyun.odps.studio.development.ResourceCommand;
import com.aliyun.odps.studio.integration.base.entity.BaseSavedRecord;
import com.aliyun.odps.studio.integration.base.entity.DataWorksSyncSummary;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.DataWorksIntegrationUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.integration.base.sync.DataWorksTransferController;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;

import org.jetbrains.annotations.NotNull;

public class AddOdpsResourceAction extends AnAction {
    public AddOdpsResourceAction() {
        super(
            IntelliJStudioBundle.get("action.odps.resource.add.text"),
            IntelliJStudioBundle.get("action.odps.resource.add.description"),
            null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(e.getProject());

        // Without a project explorer the action stops early, before usage is recorded.
        if (projectExplorer == null) {
            return;
        }

        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.UDF_ADD_RESOURCE);

        VirtualFile file = getSelectedFile(e);
        // The path stays null when no eligible file is selected, so the panel opens without a
        // preset file.
        String filePath = (file != null ? file.getPath() : null);

        BaseSavedRecord baseSavedRecord = DataWorksIntegrationUtil.readCheckPoint(file, DataWorksIntegrationUtil.BASE_CHECK_POINT);

        AddResourcePanel form = new AddResourcePanel(projectExplorer, filePath, baseSavedRecord);
        DialogBuilder dialog = new DialogBuilder()
            .title(StudioBundle.msg("resource.add.title"))
            .centerPanel(form);

        dialog.setOkOperation(() -> {
            // Invalid input returns without closing, so the dialog stays open for correction.
            if (!form.validateInput()) {
                return;
            }

            // The dialog closes first; the task then reads every value from the same form object.
            dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);

            createResourceBackground(e.getProject(), form);
        });

        dialog.setHelpId(StudioHelpManagerImpl.HelpID.ADD_RESOURCE.getHelpId());
        dialog.show();
    }

    private void createResourceBackground(Project project, AddResourcePanel form) {
        BackgroundTaskAdapter bgTask = new BackgroundTaskAdapter(StudioBundle.msg("resource.create.background.title")) {
            @Override
            public void run(ProgressIndicator ctrlIndicator) {
                try {
                    StudioOdpsProject odpsProject = form.getStudioOdpsProject();

                    // Local-run projects use the local command keyed by project name, while other
                    // projects need an Odps client built from the project access.
                    if (odpsProject.isLocalRun()) {
                        ResourceCommand.addLocalResource(odpsProject.getProjectName(), form.getResourceFile(), form.getResourceName(), form.isForceUpdate());
                    } else {
                        Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess());
                        ResourceCommand.addResource(odps, form.getResourceFile(), form.getResourceName(), form.isForceUpdate());
                    }

                    // The metadata notification is started before, and regardless of, any
                    // DataWorks sync.
                    notifyResourceAdded(project, odpsProject, form.getResourceName());
                    String addResourceMsg = StudioBundle.msg("resource.add.success", form.getResourceName());
                    // A non-blank sync folder selects the DataWorks upload path; otherwise a plain
                    // success notification is shown.
                    if (StringUtil.isNotBlank(form.getSyncD2Folder())) {
                        // Refreshes the virtual file system so the uploaded local path can be
                        // resolved to a VirtualFile for the sync.
                        VirtualFile vf = LocalFileSystem.getInstance().refreshAndFindFileByPath(form.getResourceFile());
                        DataWorksTransferController controller = new DataWorksTransferController(project, form.getBaseSyncProject(),
                            ctrlIndicator, true);
                        DataWorksSyncSummary summary = controller.syncUploadToDataWorks(vf, form.getD2FileName(), form.getSyncD2Folder(),
                            form.getSyncType(), form.getNodeType());
                        CreateOdpsFunctionAction.showSummary(addResourceMsg, summary, form.getD2FileName());
                    } else {
                        StudioUIManager.getInstance().getUI().showInfoNotification("Success", addResourceMsg, null);
                    }
                } catch (Exception ex) {
                    // Failures from both the resource add and the sync land here, and are recorded
                    // on the form and in the logger.
                    form.setErrorMsg(ex.getMessage());
                    StudioManager.getInstance().getStudioLogger().error(AddOdpsResourceAction.class, "add resource fail", ex);
                }
            }
        };

        StudioTaskManager.getInstance().runBackgroundTask(bgTask);
    }

    public static void notifyResourceAdded(Project project, StudioOdpsProject odpsProject, String resName) {
        String notifyMsg = StudioBundle.msg("resource.add.notify", resName);

        // The false argument makes this background task non-cancellable.
        Task task=new Task.Backgroundable(project,notifyMsg,false) {
            @Override
            public void run(@NotNull com.intellij.openapi.progress.ProgressIndicator progressIndicator) {
                odpsProject.getMeta().notifyResource(odpsProject.getProjectName(), resName);
            }
        };

        ProgressManager.getInstance().run(task);
    }

    private VirtualFile getSelectedFile(AnActionEvent event) {
        VirtualFile virtualFile = event.getData(PlatformDataKeys.VIRTUAL_FILE);
        // A file counts only if it has a file-system id and its path maps to a known resource
        // type; anything else yields null.
        if (virtualFile != null && virtualFile instanceof VirtualFileWithId) {
            String filePath = virtualFile.getPath();
            if (filePath != null && ResourceCommand.getResourceType(filePath) != null) {
                return virtualFile;
            }
        }
        return null;
    }
}
