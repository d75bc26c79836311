/*
 * Shows a non-modal privilege dialog for what is selected in the project explorer. When exactly
 * one node is selected, the action path derives the owning project from it. For a table, function
 * or resource it also builds a privilege object naming its project, type and name. Any other
 * selection leaves both values null. The five-argument overload then records module usage and
 * opens a PrivilegePanel with those values, no user and no label focus.
 */
package com.aliyun.odps.studio.intellij.project.action;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.project.ui.PrivilegePanel;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.StudioOdpsFunctionWithOverloads;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsResource;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;
import com.aliyun.odps.studio.project.privilege.PrivilegeObject;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;

import javax.swing.tree.DefaultMutableTreeNode;

public class PrivilegeAction extends AnAction {

    public PrivilegeAction() {
        super(StudioBundle.msg("privilege.action.text"),
                StudioBundle.msg("privilege.action.description"),
                Icons.PRIVILEGE);
    }


    @Override
    public void actionPerformed(AnActionEvent e) {
        showUserPrivilege(e.getProject());
    }

    /**
     * Returns without doing anything when the project has no explorer. Otherwise it always opens
     * the dialog, even when the selection gives no project.
     */
    public void showUserPrivilege(Project project) {
        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(project);
        if (projectExplorer != null) {
            StudioOdpsProject odpsProject = null;
            com.aliyun.odps.studio.project.privilege.PrivilegeObject privilegeObject = null;

            DefaultMutableTreeNode[] nodes = projectExplorer.getView().getSelectedNodes();
            // Zero or several selected nodes leave both project and object null, so the panel
            // opens with no preset target.
            if (nodes != null && nodes.length == 1) {
                Object userObject = nodes[0].getUserObject();
                // A project node supplies only the project; privilegeObject stays null.
                if (userObject instanceof StudioOdpsProject) {
                    odpsProject = (StudioOdpsProject) userObject;
                } else if (userObject instanceof StudioOdpsTable) {
                    StudioOdpsTable table = (StudioOdpsTable) userObject;
                    odpsProject = table.getOdpsProject();
                    // The studio's PrivilegeObject takes the compiler's ObjectType enum, and both
                    // classes share a simple name, hence the fully qualified names.
                    privilegeObject = new com.aliyun.odps.studio.project.privilege.PrivilegeObject(
                            odpsProject.getName(),
                            com.aliyun.odps.compiler.PrivilegeObject.ObjectType.TABLE,
                            table.getName()
                    );

                } else if (userObject instanceof StudioOdpsFunctionWithOverloads) {
                    StudioOdpsFunctionWithOverloads function = (StudioOdpsFunctionWithOverloads) userObject;

                    // Same pattern as the table branch, with FUNCTION as the object type.
                    odpsProject = function.getOdpsProject();
                    privilegeObject = new com.aliyun.odps.studio.project.privilege.PrivilegeObject(
                            odpsProject.getName(),
                            com.aliyun.odps.compiler.PrivilegeObject.ObjectType.FUNCTION,
                            function.getName()
                    );
                } else if (userObject instanceof StudioOdpsResource) {
                    StudioOdpsResource resource = (StudioOdpsResource) userObject;
                    odpsProject = resource.getOdpsProject();
                    privilegeObject = new com.aliyun.odps.studio.project.privilege.PrivilegeObject(
                            odpsProject.getName(),
                            com.aliyun.odps.compiler.PrivilegeObject.ObjectType.RESOURCE,
                            resource.getName()
                    );
                }
            }
            // Null user and false focusLabel: this path never presets a user.
            showUserPrivilege(project, odpsProject, privilegeObject, null, false);
        }
    }

    /**
     * Any of the object arguments may be null; the action path passes null for user, and for
     * project and object when the selection gives none. PrivilegePanel receives all five values
     * unchanged.
     */
    public void showUserPrivilege(Project project,
                                  StudioOdpsProject odpsProject,
                                  com.aliyun.odps.studio.project.privilege.PrivilegeObject privilegeObject,
                                  String user,
                                  boolean focusLabel) {
        // Usage is counted on every opening, whichever overload started it.
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_SHOW_PRIVILEGE);
        PrivilegePanel panel = new PrivilegePanel(project, odpsProject, privilegeObject, user, focusLabel);
        DialogBuilder dialog = new DialogBuilder().centerPanel(panel)
                .title(StudioBundle.msg("privilege.action.description"));
        dialog.setHelpId(StudioHelpManagerImpl.HelpID.VIEW_PROJECT_ENTITY.getHelpId());
        // Removing all default actions leaves the dialog without OK or Cancel buttons.
        // showNotModal lets the user keep working in the IDE while it is open.
        dialog.removeAllActions();
        dialog.showNotModal();
    }
}
