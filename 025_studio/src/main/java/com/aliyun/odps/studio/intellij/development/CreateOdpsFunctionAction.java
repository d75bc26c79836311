/*
 * Creates a user-defined function from a dialog form and reports the result as IDE notifications.
 * On OK the form is validated, the dialog closes, and a background task registers the function,
 * either through an `Odps` client for a remote project or locally when the project runs locally.
 * After registration, a separate background task refreshes the project metadata for the function.
 * If a sync folder was chosen, generated function content is then uploaded through the transfer
 * controller, and `showSummary` turns the sync result into a notification. Otherwise a plain
 * success notification is shown.
 */
package com.aliyun.odps.studio.intellij.development;

import com.google.common.collect.Maps;

import com.aliyun.odps.Odps;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.development.CreateFunctionPanel;
import com.aliyun.odps.studio.development.FunctionCommand;
import com.aliyun.odps.studio.integration.base.entity.DataWorksSyncSummary;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.intellij.component.model.MockVirtualFile;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.DataWorksIntegrationUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ResourceEditorUtil;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.integration.base.sync.DataWorksTransferController;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CreateOdpsFunctionAction extends AnAction {

    /**
     * The menu text and description come from the bundle, and the icon is null.
     */
    public CreateOdpsFunctionAction() {
        super(IntelliJStudioBundle.get("action.odps.function.create.text"),
                IntelliJStudioBundle.get("action.odps.function.create.description"), null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        // Without a project explorer the action ends here, so no usage is recorded and no dialog
        // opens.
        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(e.getProject());
        if (projectExplorer == null) {
            return;
        }
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.UDF_CREATE_FUNCTION);
        // The local SDK jar paths are handed to the form along with the explorer; the form uses
        // them when building its inputs.
        List<String> udfJars = ResourceEditorUtil.getSdkLocalPath();
        CreateFunctionPanel form = new CreateFunctionPanel(projectExplorer, udfJars);
        DialogBuilder dialog = new DialogBuilder()
                .title(StudioBundle.msg("function.create.title"))
                .centerPanel(form);
        // The handler closes the dialog itself, and only after `validateInput` passes, so invalid
        // input leaves the dialog open for correction.
        dialog.setOkOperation(() -> {
            if (!form.validateInput()) {
                return;
            }
            dialog.getDialogWrapper().close(0);
            // The form outlives the closed dialog: the background task reads all its values later,
            // off the UI thread.
            createFunctionBackground(e.getProject(), form);
        });
        dialog.setHelpId(StudioHelpManagerImpl.HelpID.CREATE_FUNCTION.getHelpId());
        dialog.show();
    }

    /**
     * Everything runs off the UI thread; any exception ends up as the form's error message, in
     * the log and in a failure notification, with no success notification.
     */
    private void createFunctionBackground(Project project, CreateFunctionPanel form) {
        StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter(StudioBundle.msg("function.create.background.title")) {
            @Override
            public void run(ProgressIndicator progressIndicator) {
                try {
                    StudioOdpsProject odpsProject = form.getStudioOdpsProject();
                    // A local-run project registers the function under its project name and needs
                    // no client; otherwise a client is built from the project's access settings.
                    if (!odpsProject.isLocalRun()) {
                        Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess());
                        FunctionCommand.addFunction(odps, form.getMainClass(), form.getFunctionName(), form.getDependencyList(),
                                form.isForceUpdate());
                    } else {
                        FunctionCommand.addLocalFunction(odpsProject.getProjectName(), form.getMainClass(), form.getFunctionName(),
                                form.getDependencyList(), form.isForceUpdate());
                    }
                    // The metadata refresh is queued as its own task and not awaited, so the
                    // upload and notification below can run before it finishes.
                    notifyFunctionCreated(project, odpsProject, form.getFunctionName());
                    String createFunctionMsg = StudioBundle.msg("function.create.success", form.getFunctionName());
                    String syncD2Folder = form.getSyncD2Folder();
                    // A blank sync folder skips the upload entirely and ends with the plain
                    // success notification.
                    if (StringUtil.isNotBlank(syncD2Folder)) {
                        String content = DataWorksIntegrationUtil.getBaseFunctionContent(form.getFunctionName(),
                                form.getMainClass(), form.getDependencyList());
                        // The generated content is wrapped in an in-memory file whose name adds a
                        // suffix to the function name; for function `my_udf` this gives
                        // `my_udf_mock_content`.
                        MockVirtualFile mockVirtualFile = new MockVirtualFile(form.getFunctionName() + "_mock_content", content);
                        DataWorksTransferController controller = new DataWorksTransferController(project,
                                form.getBaseSyncProject(), progressIndicator, false);
                        DataWorksSyncSummary summary = controller.syncUploadToDataWorks(mockVirtualFile,
                                form.getD2FileName(), form.getSyncD2Folder(), form.getSyncType(), NodeType.FUNCTION);
                        // The registration message is passed along so the final notification
                        // reports both registration and upload.
                        showSummary(createFunctionMsg, summary, form.getD2FileName());
                    } else {
                        StudioUIManager.getInstance().getUI().showInfoNotification("Success", createFunctionMsg, null);
                    }
                } catch (Exception e) {
                    // Any exception, from registration or from the upload, lands here, after any
                    // earlier steps in the try block have already taken effect.
                    form.setErrorMsg(e.getMessage());
                    StudioUIManager.getInstance().getUI().showErrorNotification("Failed", e.getMessage(), null);
                    StudioManager.getInstance().getStudioLogger().error(CreateOdpsFunctionAction.class, "create function fail", e);
                }
            }
        });
    }

    /**
     * Static so other actions can reuse it. It schedules a non-cancellable IDE background task
     * that tells the project metadata about the new function, and it returns at once.
     */
    static public void notifyFunctionCreated(Project project, StudioOdpsProject odpsProject, String functionName) {
        String notifyMsg = StudioBundle.msg("function.create.notify", functionName);
        ProgressManager.getInstance().run(new Task.Backgroundable(project, notifyMsg, false) {
            @Override
            public void run(@NotNull com.intellij.openapi.progress.ProgressIndicator indicator) {
                odpsProject.getMeta().notifyFunction(odpsProject.getProjectName(), functionName);
            }
        });
    }

    /**
     * Picks one of three notifications. If any error is queued, only the first is polled (removing
     * it from the queue) and quoted. Otherwise, exactly one success adds a clickable link. Any
     * other count, for example zero or two successes, shows just the leading message.
     */
    static public void showSummary(String preMessage, DataWorksSyncSummary summary, String nodeName) {
        if (summary.getErrorMessage().size() > 0) {
            String errorMsg = summary.getErrorMessage().poll();
            StudioUIManager.getInstance().getUI().showInfoNotification("Finished",
                    StudioBundle.msg("function.createAndUpload.failed", preMessage, nodeName, errorMsg), null);
        } else if (summary.getSuccessNum() == 1) {
            // The same string serves as the notification map key and as a message argument, so the
            // link rendered in the message resolves to this listener.
            String jump = "jumpToDataWorks";
            Map<String, StudioUI.StudioNotificationsListener> notificationMap = Maps.newHashMap();
            notificationMap.put(jump, DataWorksIntegrationUtil.buildUrlNotificationListener(
                    "https://node-console.example/"));
            StudioUIManager.getInstance().getUI().showInfoNotification("Finished",
                    StudioBundle.msg("function.createAndUpload.success", preMessage, nodeName, jump), notificationMap);
        } else {
            StudioUIManager.getInstance().getUI().showInfoNotification("Finished", preMessage, null);
        }
    }

}
