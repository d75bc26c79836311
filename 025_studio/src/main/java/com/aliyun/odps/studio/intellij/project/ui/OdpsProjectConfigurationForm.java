/*
 * Shows dialogs around an OdpsProjectCardPanel to create a new project or edit an existing one.
 * The class also acts as the AccountWorker the card panel calls to open the account settings page.
 * Each method builds a fresh card panel and installs an OK operation that closes the dialog only
 * once the panel yields both access and setting. It then returns the outcome after show() returns.
 */
package com.aliyun.odps.studio.intellij.project.ui;

import com.aliyun.odps.studio.account.AccountWorker;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.project.explorer.OdpsProjectCardPanel;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.OdpsProjectSetting;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.ide.actions.ShowSettingsUtilImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;

public class OdpsProjectConfigurationForm implements AccountWorker {
    private OdpsProjectCardPanel projectCardPanel;
    private StudioOdpsProject odpsProject;
    private boolean updated = false;
    private Project project;

    public OdpsProjectConfigurationForm(Project project) {
        this.project = project;
    }

    /**
     * Opens the add dialog seeded with the odpsProject field, which is null on the first call, and
     * returns that field. The field is left unchanged if the user cancels.
     */
    public StudioOdpsProject getProject() {
        projectCardPanel = new OdpsProjectCardPanel(odpsProject, this);
        DialogBuilder dialog = new DialogBuilder()
                .title(StudioBundle.msg("projectExplorerView.menu.addproject.title"))
                .centerPanel(projectCardPanel);

        dialog.setOkOperation(() -> {
            OdpsProjectAccess access = projectCardPanel.getProjectAccess();
            OdpsProjectSetting setting = projectCardPanel.getProjectSetting();
            // Returning without closing leaves the dialog open with the user's input still in
            // place.
            if (access == null || setting == null) {
                return;
            }
            odpsProject = new StudioOdpsProject(access, projectCardPanel.getProjectSetting());
            dialog.getDialogWrapper().close(0);
        });

        dialog.setHelpId(StudioHelpManagerImpl.HelpID.ODPS_PROJECT_CONFIG.getHelpId());
        dialog.show();
        return odpsProject;
    }

    /**
     * Edits the given project in place. Returns the updated field, which is set true only when
     * setProjectAccessAndSetting reports a change.
     */
    public boolean modifyProject(StudioOdpsProject odpsProject) {
        projectCardPanel = new OdpsProjectCardPanel(odpsProject, this);
        DialogBuilder dialog = new DialogBuilder()
                .title(StudioBundle.msg("projectExplorerView.menu.modifyproject.title"))
                .centerPanel(projectCardPanel);

        dialog.setOkOperation(() -> {
            OdpsProjectAccess access = projectCardPanel.getProjectAccess();
            OdpsProjectSetting setting = projectCardPanel.getProjectSetting();
            if (access == null || setting == null) {
                return;
            }
            if (odpsProject.setProjectAccessAndSetting(access, setting)) {
                updated = true;
            }
            dialog.getDialogWrapper().close(0);
        });

        dialog.show();
        return updated;
    }

    @Override
    public void openAccountSetting() {
        // Opens the IDE settings dialog on the page with id studioAccounts.
        ShowSettingsUtilImpl.showSettingsDialog(project, "studioAccounts", "");
    }
}
