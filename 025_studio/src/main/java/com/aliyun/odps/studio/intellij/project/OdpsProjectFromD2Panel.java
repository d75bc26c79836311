/*
 * Fills the shared checkbox tree from a list of base projects. Each base project becomes a
 * checked, bold group node with two project leaves, one for development and one for production.
 * Both leaves share the base project's endpoint and a fixed logview string; they differ only in
 * project name and environment label.
 */
package com.aliyun.odps.studio.intellij.project;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.util.ui.tree.TreeUtil;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;

public class OdpsProjectFromD2Panel extends OdpsProjectCommonPanel {

    private List<BaseSyncProject> baseSyncProjectList;

    public OdpsProjectFromD2Panel(List<BaseSyncProject> baseSyncProjectList) {
        super();
        this.baseSyncProjectList = baseSyncProjectList;
        // Called here rather than from the parent constructor, because the list field is set only
        // after super() returns.
        initTreeData();
    }

    @Override
    protected void initTreeData() {
        DefaultTreeModel treeModel = (DefaultTreeModel)myCheckboxTree.getModel();
        CheckedTreeNode root = (CheckedTreeNode)treeModel.getRoot();
        // Clearing first means a repeated call rebuilds the tree instead of appending to it.
        root.removeAllChildren();

        for (BaseSyncProject baseProject : baseSyncProjectList) {
            CheckedTreeNode baseNode = new CheckedTreeNode(baseProject.getDisplayName());
            baseNode.setChecked(true);
            root.add(baseNode);

            // For a project id of p1, this leaf wraps project p1_dev and is labelled p1_dev, with
            // the dev environment name as its suffix. Its checked state comes from the
            // registration lookup in the node constructor, not from its parent.
            ProjectWithSettingCheckedTreeNode devOdpsNode = new ProjectWithSettingCheckedTreeNode(
                    new OdpsProjectWithSetting(baseProject.getProjectId() + "_dev", baseProject.getEndpoint(),
                            "http://logview.internal.example"), new ProjectDisplayHandler() {
                @Override
                public String getDisplayName() {
                    return baseProject.getProjectId() + "_dev";
                }

                @Override
                public String getAppendMessage() {
                    return EnvType.DEV.getName();
                }
            });
            baseNode.add(devOdpsNode);

            // Uses the same id without a suffix, for example p1, and is labelled with the
            // production environment name.
            ProjectWithSettingCheckedTreeNode prodOdpsNode = new ProjectWithSettingCheckedTreeNode(
                    new OdpsProjectWithSetting(baseProject.getProjectId(), baseProject.getEndpoint(),
                            "http://logview.internal.example"), new ProjectDisplayHandler() {
                @Override
                public String getDisplayName() {
                    return baseProject.getProjectId();
                }

                @Override
                public String getAppendMessage() {
                    return EnvType.PROD.getName();
                }
            });
            baseNode.add(prodOdpsNode);
        }

        treeModel.nodeStructureChanged(root);
        TreeUtil.expandAll(myCheckboxTree);
        if (baseSyncProjectList.size() != 0) {
            // The root is hidden, so row 0 is the first group node; it is not a project leaf, so
            // the settings panel shows its prompt message.
            myCheckboxTree.setSelectionRow(0);
        }
    }

    /**
     * Environment labels are read from the message bundle when the enum loads.
     */
    public enum EnvType {
        DEV(StudioBundle.msg("odps.project.env.dev.type")),
        PROD(StudioBundle.msg("odps.project.env.prod.type"));

        private String name;

        EnvType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
