/*
 * Opens a dialog that resolves a logview into a job instance and then opens that job's detail
 * view. The panel is pre-filled with the system clipboard text, if there is any, and with the most
 * recently opened logview file. On OK, the instance it returns is passed to JobDetailsOpenAction
 * with the logview as click source, and only a non-null result closes the dialog.
 */
package com.aliyun.odps.studio.intellij.job.action;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.job.info.InputLogviewPanel;
import com.aliyun.odps.studio.job.info.InstanceDetailClickSource;
import com.aliyun.odps.studio.job.info.ProjectInstance;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

public class OpenLogviewAction extends AnAction {
    public OpenLogviewAction() {
        super(IntelliJStudioBundle.get("action.logview.jobdetail.open.text"),
                IntelliJStudioBundle.get("action.logview.jobdetail.open.description"),
                null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }

        String clipboardStr;
        try {
            // The clipboard is read as plain text to pre-fill the input.
            clipboardStr = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception ex) {
            // Any failure, such as no text on the clipboard or no access to it, leaves the input
            // unfilled instead of stopping the action.
            clipboardStr = null;
        }

        openLogviewDialog(e.getProject(), clipboardStr, Environment.isInternal());
    }

    private void openLogviewDialog(Project project, String clipboardStr, boolean showProxy) {
        // Usage is recorded when the dialog opens, whether or not the user goes on to press OK.
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.JOB_EXPLORER_OPEN_LOGVIEW);

        InputLogviewPanel inputLogviewPanel = new InputLogviewPanel(
                clipboardStr,
                OdpsUtil.getRecentOpenedLogviewFile(),
                showProxy);
        // The title is a fixed English string, unlike the action's text, which comes from the
        // bundle.
        DialogBuilder dialogBuilder = new DialogBuilder()
                .centerPanel(inputLogviewPanel)
                .title("Open job detail by logview");

        // OK button
        dialogBuilder.setOkOperation(() -> {
            ProjectInstance projectInstance = inputLogviewPanel.getUserInput();
            // A null result leaves the dialog open, because the custom OK operation closes it only
            // on success.
            if (projectInstance == null) {
                return;
            }
            JobDetailsOpenAction.openJobDetail(
                    project,
                    projectInstance.getOdpsProject(),
                    projectInstance.getInstanceEx(),
                    InstanceDetailClickSource.LOG_VIEW);
            dialogBuilder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
        });
        dialogBuilder.show();
    }
}
