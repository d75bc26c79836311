/*
 * Puts two tabs in one panel: one shows the privileges of a privilege object for an account, the
 * other grants privileges on the project. The IntelliJ project is passed to the tab wrapper and to
 * both tabs.
 */
package com.aliyun.odps.studio.intellij.project.ui;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.privilege.PrivilegeObject;
import com.intellij.openapi.project.Project;
import com.intellij.ui.TabbedPaneWrapper;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class PrivilegePanel extends JPanel {
    public PrivilegePanel(Project project, StudioOdpsProject odpsProject, PrivilegeObject privilegeObject, String account, boolean focusLabel) {
        TabbedPaneWrapper myTabs = new TabbedPaneWrapper(project);
        // privilegeObject, account and focusLabel go only to the show tab; the grant tab gets only
        // the two projects.
        ShowPrivilegePanel showPrivilegePanel = new ShowPrivilegePanel(project, odpsProject, privilegeObject, account, focusLabel);
        myTabs.addTab(StudioBundle.msg("privilege.action.show.text"), null, showPrivilegePanel, StudioBundle.msg("privilege.action.show.description"));

        GrantPrivilegePanel grantPrivilegePanel = new GrantPrivilegePanel(project, odpsProject);
        myTabs.addTab(StudioBundle.msg("privilege.action.grant.text"), null, grantPrivilegePanel, StudioBundle.msg("privilege.action.grant.description"));
        setLayout(new BorderLayout());
        // BorderLayout center lets the tab component take the whole panel.
        add(myTabs.getComponent(), BorderLayout.CENTER);
    }
}
