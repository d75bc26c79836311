/*
 * Fills the shared checkbox tree with one node per region and loads each region's projects only
 * when that region is first expanded. A region starts disabled and unchecked, with a single
 * loading placeholder child that makes it expandable. When the expansion listener finds the
 * placeholder, it asks RemoteProxy for the region's projects. On success it replaces the
 * placeholder with project leaves and enables the region; on failure it writes a red message to
 * the footer label. The first region is expanded and selected at the end, which starts its fetch
 * at once.
 */
package com.aliyun.odps.studio.intellij.project;

import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.entity.DataWorksProject;
import com.aliyun.odps.studio.integration.base.entity.RegionInfo;
import com.aliyun.odps.studio.integration.base.service.TenantService;
import com.intellij.ui.CheckedTreeNode;

import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class OdpsProjectFromDataworksPanel extends OdpsProjectCommonPanel {

    /**
     * Text of the placeholder child; the listener compares user objects against it with equals to
     * tell whether a region has been loaded.
     */
    private static final String LOADING =
            StudioBundle.msg("projectExplorerView.tree.node.loading");

    private List<RegionInfo> regionInfos;
    private TenantService tenantService;

    public OdpsProjectFromDataworksPanel(List<RegionInfo> regionInfos, TenantService tenantService) {
        super();
        this.regionInfos = regionInfos;
        this.tenantService = tenantService;
        // Runs after both fields are set, since the parent constructor builds the UI before they
        // exist.
        initTreeData();
    }

    @Override
    protected void initTreeData() {
        DefaultTreeModel treeModel = (DefaultTreeModel) myCheckboxTree.getModel();
        CheckedTreeNode root = (CheckedTreeNode)treeModel.getRoot();
        root.removeAllChildren();

        for (RegionInfo regionInfo: regionInfos) {
            CheckedTreeNode regionNode = new CheckedTreeNode(regionInfo);
            // Stays disabled until at least one project has been loaded under it.
            regionNode.setEnabled(false);
            regionNode.setChecked(false);
            root.add(regionNode);
            DefaultMutableTreeNode loadingNode = new DefaultMutableTreeNode(LOADING);
            // A plain DefaultMutableTreeNode, so the renderer draws it as plain text and
            // select-all skips it.
            regionNode.add(loadingNode);
        }
        myCheckboxTree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                TreePath path = event.getPath();
                DefaultMutableTreeNode expandNode =
                        (DefaultMutableTreeNode) path.getLastPathComponent();
                DefaultMutableTreeNode childNode =
                        (DefaultMutableTreeNode) expandNode.getFirstChild();
                if (childNode == null) {
                    return;
                }
                // Region projects are fetched lazily on first expansion
                if (childNode.getUserObject().equals(LOADING)) {
                    // Clears any earlier fetch error before a new request starts.
                    errorMsgLabel.setText("");
                    // Only region nodes carry the placeholder, so the user object here is a
                    // RegionInfo.
                    RegionInfo regionInfo = (RegionInfo)expandNode.getUserObject();
                    RemoteProxy.getDataworksProject(tenantService, regionInfo.getRegionId(),
                            new AsyncFinishListener<List<DataWorksProject>>() {
                                @Override
                                public void taskFinished(List<DataWorksProject> result) {
                                    // Removes the placeholder first; once it is gone, later
                                    // expansions do not fetch again, even when the result was
                                    // empty.
                                    expandNode.removeAllChildren();
                                    for (DataWorksProject dataWorksProject : result) {
                                        OdpsProjectWithSetting projectWithSetting = new OdpsProjectWithSetting(
                                                dataWorksProject.getProjectIdentifier(), regionInfo.getEndpoint(), "http://logview.odps.aliyun.com");
                                        // Shown as the project name with the identifier as a gray
                                        // suffix: a name of Sales with identifier sales_01 renders
                                        // as Sales (sales_01).
                                        ProjectWithSettingCheckedTreeNode prodOdpsNode =
                                                new ProjectWithSettingCheckedTreeNode(projectWithSetting,
                                                new ProjectDisplayHandler() {
                                                        @Override
                                                        public String getDisplayName() {
                                                            return dataWorksProject.getProjectName();
                                                        }

                                                        @Override
                                                        public String getAppendMessage() {
                                                            return dataWorksProject.getProjectIdentifier();
                                                        }
                                                    }
                                        );
                                        expandNode.add(prodOdpsNode);
                                        // Enabling happens inside the loop, so a region whose
                                        // result is empty stays disabled.
                                        if (expandNode instanceof CheckedTreeNode) {
                                            ((CheckedTreeNode) expandNode).setEnabled(true);
                                        }
                                    }
                                    // The structure-change event makes the tree show the new
                                    // children in place of the placeholder.
                                    treeModel.nodeStructureChanged(expandNode);
                                }

                                public void taskError(Exception e) {
                                    String errorMsg = "List odps project failed : " + e.getMessage();
                                    // The label is set directly when already on the event thread,
                                    // and is otherwise posted to it.
                                    if (SwingUtilities.isEventDispatchThread()) {
                                        errorMsgLabel.setText("<html><font color=\"red\">" + errorMsg + "</font></html>");
                                    } else {
                                        SwingUtilities.invokeLater(() -> errorMsgLabel.setText("<html><font color=\"red\">" + errorMsg + "</font></html>"));
                                    }
                                }
                            }
                    );
                }
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {

            }
        });
        treeModel.nodeStructureChanged(root);
        // The root is hidden, so row 0 is the first region; expanding it fires the listener and
        // starts that region's fetch.
        myCheckboxTree.expandRow(0);
        if (regionInfos.size() != 0) {
            // Selecting a region rather than a project leaf makes the settings panel show its
            // prompt.
            myCheckboxTree.setSelectionRow(0);
        }
    }
}
