/*
 * Opens the SQL history browser as a non-modal dialog when the action fires, after recording the
 * module use for statistics.
 */
package com.aliyun.odps.studio.intellij.script.history;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ui.DialogBuilder;

public class ShowSqlHistoryAction extends AnAction {

    public ShowSqlHistoryAction() {
        super(StudioBundle.msg("sqlHistory.toolbar.text"), StudioBundle.msg("sqlHistory.toolbar.description"), null);
    }

    @Override
    public void actionPerformed(AnActionEvent anActionEvent) {
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.STUDIO_PROJECT_SQL_HISTORY);

        SqlHistoryPanel panel = new SqlHistoryPanel(anActionEvent.getProject());
        // The anonymous subclass disposes the history panel whenever the dialog is disposed, so
        // the panel's lifetime ends with the dialog's.
        DialogBuilder dialog = new DialogBuilder() {
            @Override
            public void dispose() {
                panel.dispose();
                super.dispose();
            }
        }
                .centerPanel(panel)
                .title(StudioBundle.msg("sqlHistory.dialog.title"));
        dialog.setHelpId(StudioHelpManagerImpl.HelpID.CREATE_SCRIPT_FILE.getHelpId());
        // Removes the buttons the builder would otherwise add, so the dialog shows only the panel.
        dialog.removeAllActions();
        // Returns at once and leaves the IDE usable while the history stays open.
        dialog.showNotModal();
    }
}
