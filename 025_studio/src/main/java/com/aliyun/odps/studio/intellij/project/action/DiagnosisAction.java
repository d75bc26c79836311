/*
 * Opens a modal dialog holding a DiagnosisPanel for the event's project and runs the panel's
 * analysis when OK is pressed.
 */
package com.aliyun.odps.studio.intellij.project.action;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.aliyun.odps.studio.intellij.project.ui.DiagnosisPanel;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ui.DialogBuilder;

public class DiagnosisAction extends AnAction {

    public DiagnosisAction() {
        super(StudioBundle.msg("diagnosis.action.text"),
                StudioBundle.msg("diagnosis.action.description"),
                Icons.BUG);
    }

    @Override
    public void actionPerformed(AnActionEvent event) {
        DiagnosisPanel panel = new DiagnosisPanel(event.getProject());
        DialogBuilder dialog = new DialogBuilder().title(StudioBundle.msg("diagnosis.action.text"))
                .centerPanel(panel);
        // This OK operation only starts the analysis and does not close the dialog itself, unlike
        // ProjectCopyAction, which closes explicitly.
        dialog.setOkOperation(() -> {
            panel.analysis();
        });
        dialog.show();
    }
}
