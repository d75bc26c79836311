/*
 * Fills the shared project tree from a list of BaseSyncProject entries: one bold group node per
 * entry, each holding one project node per ODPS project it lists. Project nodes get a transformed
 * endpoint and a fixed logview host, and show their environment type as the gray suffix.
 */
package com.aliyun.odps.studio.intellij.project.ui;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.intellij.project.OdpsProjectWithSetting;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.util.ui.tree.TreeUtil;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;

public class OdpsProjectFromD2Panel extends OdpsProjectCommonPanel {
    private List<BaseSyncProject> baseSyncProjectList;

    /**
     * The list must be stored before initTreeData runs; the base constructor has already built the
     * empty tree by this point.
     */
    public OdpsProjectFromD2Panel(List<BaseSyncProject> baseSyncProjectList) {
        this.baseSyncProjectList = baseSyncProjectList;
        initTreeData();
    }

    @Override
    protected void initTreeData() {
        DefaultTreeModel treeModel = (DefaultTreeModel) myCheckboxTree.getModel();
        CheckedTreeNode root = (CheckedTreeNode) treeModel.getRoot();
        // Clears the old children so a repeated call rebuilds the tree rather than appending to
        // it.
        root.removeAllChildren();
        for (BaseSyncProject baseProject : baseSyncProjectList) {
            CheckedTreeNode baseNode = new CheckedTreeNode(baseProject.getDisplayName());
            // Group nodes start checked. Each project node's check state comes from its own
            // constructor, which depends on whether the project is already added.
            baseNode.setChecked(true);
            root.add(baseNode);
            baseProject.getOdpsProjectList().stream().forEach(odpsProject -> {
                String transformEndpoint = Environment.transformEndpoint(odpsProject.getEndpoint());
                ProjectWithSettingCheckedTreeNode devOdpsNode = new ProjectWithSettingCheckedTreeNode(
                        new OdpsProjectWithSetting(odpsProject.getProjectName(), transformEndpoint, "http://logview.internal.example"),
                        new ProjectDisplayHandler() {
                            @Override
                            public String getDisplayName() {
                                return odpsProject.getProjectName();
                            }

                            @Override
                            public String getAppendMessage() {
                                // EnvType.valueOf throws IllegalArgumentException for any env type
                                // string other than DEV or PRD.
                                return EnvType.valueOf(odpsProject.getEnvType()).getName();
                            }
                        }
                );
                baseNode.add(devOdpsNode);
            });
        }
        // Makes the tree reload the rebuilt children before they are expanded.
        treeModel.nodeStructureChanged(root);
        TreeUtil.expandAll(myCheckboxTree);
        // With the root hidden, row 0 is the first group node, so the settings pane shows its
        // prompt until the user picks a project. An empty list leaves nothing selected.
        if (baseSyncProjectList.size() != 0) {
            myCheckboxTree.setSelectionRow(0);
        }
    }

    /**
     * Maps the env type codes to localized labels shown after each project name.
     */
    public enum EnvType {
        DEV(StudioBundle.msg("odps.project.env.dev.type")),
        PRD(StudioBundle.msg("odps.project.env.prod.type"));
        private String name;

        EnvType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
