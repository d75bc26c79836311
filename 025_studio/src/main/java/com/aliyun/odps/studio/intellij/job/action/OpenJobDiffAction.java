/*
 * Opens a dialog in which the user picks two job instances and then compares them. The OK
 * operation reads the left and right instances from the panel and passes them to
 * JobDiffAction.jobDiff. It closes the dialog only when both are present.
 */
package com.aliyun.odps.studio.intellij.job.action;

import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.job.info.DiffLogviewPanel;
import com.aliyun.odps.studio.job.info.ProjectInstance;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;

public class OpenJobDiffAction extends AnAction {
    public OpenJobDiffAction() {
        // The menu text and description come from the bundle, and no icon is given.
        super(IntelliJStudioBundle.get("action.job.diff.open.text"),
                IntelliJStudioBundle.get("action.job.diff.open.description"),
                null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        Project project = e.getProject();
        // Without a project there is nowhere to show the comparison, so the action does nothing.
        if (project == null) {
            return;
        }
        // Environment.isInternal() decides whether the panel shows its proxy option.
        openLogviewDialog(e.getProject(), Environment.isInternal());
    }

    private void openLogviewDialog(Project project, boolean showProxy) {
        DiffLogviewPanel diffLogviewPanel = new DiffLogviewPanel(showProxy);
        DialogBuilder dialogBuilder = new DialogBuilder()
                .centerPanel(diffLogviewPanel)
                .title(IntelliJStudioBundle.get("action.job.diff.open.description"));

        // Setting this custom OK operation means the dialog closes only through the explicit close
        // call below.
        dialogBuilder.setOkOperation(() -> {
            ProjectInstance leftInstance = diffLogviewPanel.getLeftInstance();
            ProjectInstance rightInstance = diffLogviewPanel.getRightInstance();
            // If either side is missing, the method returns without closing, so the dialog stays
            // open for the user to finish the input.
            if (leftInstance == null || rightInstance == null) {
                return;
            }
            JobDiffAction.jobDiff(project, leftInstance, rightInstance);
            dialogBuilder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
        });
        dialogBuilder.show();
    }
}
