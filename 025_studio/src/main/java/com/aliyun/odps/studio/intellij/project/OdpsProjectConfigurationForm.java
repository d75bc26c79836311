/*
 * Shows modal dialogs for creating or editing a project, built around an OdpsProjectCardPanel that
 * collects access and setting values. On OK, both dialogs check the card panel's values: if the
 * access or the setting is null, the dialog stays open. Otherwise the result is stored and the
 * dialog closes. The form also serves as the card panel's AccountWorker and opens the accounts
 * settings page on request.
 */
package com.aliyun.odps.studio.intellij.project;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.account.AccountWorker;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.project.explorer.OdpsProjectCardPanel;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.OdpsProjectSetting;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.ide.actions.ShowSettingsUtilImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;

public class OdpsProjectConfigurationForm implements AccountWorker {

    private OdpsProjectCardPanel projectCardPanel;
    private StudioOdpsProject odpsProject;
    private boolean updated = false;
    private Project project;

    public OdpsProjectConfigurationForm(Project project) {
        this.project = project;
    }

    public StudioOdpsProject getProject() {
        // The panel is seeded with the odpsProject field, which is null on the first call and
        // holds the last created project after a successful one.
        projectCardPanel = new OdpsProjectCardPanel(odpsProject, this);
        DialogBuilder dialog = new DialogBuilder()
                .title(StudioBundle.msg("projectExplorerView.menu.addproject.title"))
                .centerPanel(projectCardPanel);
        dialog.setOkOperation(() -> {
            OdpsProjectAccess access = projectCardPanel.getProjectAccess();
            OdpsProjectSetting setting = projectCardPanel.getProjectSetting();
            if (access == null || setting == null) {
                return;
            }
            odpsProject = new StudioOdpsProject(access, projectCardPanel.getProjectSetting());
            dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
        });
        dialog.setHelpId(StudioHelpManagerImpl.HelpID.ODPS_PROJECT_CONFIG.getHelpId());
        dialog.show();
        // On cancel the field is not assigned, so the return value is whatever the field held
        // before, which is null on first use.
        return odpsProject;
    }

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
            // updated becomes true only when the project reports a change; it is never reset in
            // this class.
            if (odpsProject.setProjectAccessAndSetting(access, setting)) {
                updated = true;
            }
            dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
        });
        dialog.show();
        return updated;
    }

    @Override
    public void openAccountSetting() {
        // Opens the IDE settings dialog at the page whose id is studioAccounts.
        ShowSettingsUtilImpl.showSettingsDialog(project, "studioAccounts", "");
    }
}
