/*
 * Copies table, function and resource metadata from one ODPS project to another. It opens a
 * CopyProjectPanel dialog. OK validates the input, closes the dialog and runs the copy as a
 * background task. The task reports the result as an info notification, or logs and shows any
 * failure.
 */
package com.aliyun.odps.studio.intellij.project.action;

import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.project.explorer.CopyProjectPanel;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.meta.MetaSyncResult;
import com.aliyun.odps.studio.project.meta.MetaSyncUtil;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;

public class ProjectCopyAction extends AnAction {

    public ProjectCopyAction() {
        super(IntelliJStudioBundle.get("action.project.copy.text"),
                IntelliJStudioBundle.get("action.project.copy.description"),
                AllIcons.Actions.Copy);
    }

    @Override
    public void actionPerformed(AnActionEvent event) {
        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(event.getProject());
        // Without a project explorer, the action returns before counting usage or opening the
        // dialog.
        if (projectExplorer == null) {
            return;
        }
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_COPY_PROJECT);

        String title = StudioBundle.msg("project.copy.title");
        CopyProjectPanel form = new CopyProjectPanel(projectExplorer);
        DialogBuilder dialog = new DialogBuilder().title(title).centerPanel(form);
        dialog.setOkOperation(() -> {
            // Invalid input returns without closing, which leaves the dialog open for correction.
            if (!form.validateInput()) {
                return;
            }
            // The dialog closes before the task starts, so the task reads the form's selections
            // later on the background thread, after the dialog is gone.
            dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
            StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter(title) {
                @Override
                public void run(ProgressIndicator pi) {
                    try {
                        StudioOdpsProject srcOdpsProject = form.getSrcOdpsProject();
                        StudioOdpsProject dstOdpsProject = form.getDstOdpsProject();

                        // The progress indicator and the form's chosen tables, functions and
                        // resources go to MetaSyncUtil; its result text becomes the notification
                        // body.
                        MetaSyncResult result = MetaSyncUtil.copyMetaBetweenProject(pi, srcOdpsProject, dstOdpsProject,
                                form.getTables(), form.getFunctions(), form.getResources());
                        String msg = StudioBundle.msg("project.copy.result", srcOdpsProject, dstOdpsProject);
                        StudioUIManager.getInstance().getUI().showInfoNotification(msg, result.toString(), null);
                    } catch (Exception e) {
                        StudioUIManager.getInstance().getUI().logErrorAndNotice(
                                ProjectCopyAction.class, "copy project meta fail", e);
                    }
                }
            });
        });
        // Uses the same help topic as the privilege dialog.
        dialog.setHelpId(StudioHelpManagerImpl.HelpID.VIEW_PROJECT_ENTITY.getHelpId());
        dialog.show();
    }
}
