/*
 * Builds a checkbox tree of regions in which each region's DataWorks projects are fetched only
 * when the region is first expanded. initTreeData adds a disabled region node with a LOADING
 * placeholder child for each RegionInfo. The expansion listener sees the placeholder, asks
 * RemoteProxy for that region's projects through tenantService, and replaces the placeholder with
 * checkable project nodes. Errors go to the inherited errorMsgLabel, and the tree and its model
 * come from the superclass.
 */
package com.aliyun.odps.studio.intellij.project.ui;

import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.entity.DataWorksProject;
import com.aliyun.odps.studio.integration.base.entity.RegionInfo;
import com.aliyun.odps.studio.integration.base.service.TenantService;
import com.aliyun.odps.studio.intellij.project.OdpsProjectWithSetting;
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
     * The localized text is both what the placeholder shows and the marker the expansion listener
     * compares with equals, so changing one without the other breaks lazy loading.
     */
    private static final String LOADING = StudioBundle.msg("projectExplorerView.tree.node.loading");
    private List<RegionInfo> regionInfos;
    private TenantService tenantService;

    /**
     * Both fields are assigned before initTreeData because it iterates regionInfos at once, and
     * the listener it installs reads tenantService later.
     */
    public OdpsProjectFromDataworksPanel(List<RegionInfo> regionInfos, TenantService tenantService) {
        super();
        this.regionInfos = regionInfos;
        this.tenantService = tenantService;
        initTreeData();

    }

    /**
     * Removes every child of the root before adding region nodes, so the region level reflects
     * only the current regionInfos list.
     */
    protected void initTreeData() {

        DefaultTreeModel treeModel = (DefaultTreeModel) myCheckboxTree.getModel();
        CheckedTreeNode root = (CheckedTreeNode) treeModel.getRoot();
        root.removeAllChildren();
        for (RegionInfo regionInfo : regionInfos) {
            CheckedTreeNode regionNode = new CheckedTreeNode(regionInfo);
            // A region starts disabled and unchecked so it can't be ticked before its projects
            // arrive; taskFinished enables it after adding at least one project.
            regionNode.setEnabled(false);
            regionNode.setChecked(false);
            root.add(regionNode);
            // The placeholder makes each region show as expandable before any project is known;
            // the expansion check below starts the fetch when it finds LOADING.
            DefaultMutableTreeNode loadingNode = new DefaultMutableTreeNode(LOADING);
            regionNode.add(loadingNode);
        }
        myCheckboxTree.addTreeExpansionListener(new TreeExpansionListener() {

            @Override
            public void treeExpanded(TreeExpansionEvent event) {

                TreePath path = event.getPath();
                DefaultMutableTreeNode expandNode = (DefaultMutableTreeNode) path.getLastPathComponent();

                // For a region this is either the placeholder or, after a successful fetch, its
                // first project node.
                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) expandNode.getFirstChild();

                if (childNode == null) {
                    return;
                }

                // projects of a region are fetched lazily, on the first expansion only
                if (!childNode.getUserObject().equals(LOADING)) {
                    return;
                }
                // Clears any error left by an earlier failed fetch before starting a new one.
                errorMsgLabel.setText("");
                // The cast holds because only region nodes get a LOADING child; expanding the root
                // finds a region node first and returns at the check above.
                RegionInfo regionInfo = (RegionInfo) expandNode.getUserObject();
                RemoteProxy.getDataworksProject(
                    tenantService,
                    regionInfo.getRegionId(),
                    new AsyncFinishListener<List<DataWorksProject>>() {

                        @Override
                        public void taskFinished(List<DataWorksProject> result) {
                            // Dropping the placeholder means later expansions find a project node
                            // and skip the fetch. If the result is empty the region is left with
                            // no children and stays disabled.
                            expandNode.removeAllChildren();
                            for (DataWorksProject dataWorksProject : result) {
                                // Each project is keyed by its identifier and uses the endpoint of
                                // the region it was listed under.
                                OdpsProjectWithSetting projectWithSetting = new OdpsProjectWithSetting(
                                    dataWorksProject.getProjectIdentifier(),
                                    regionInfo.getEndpoint(), "http://logview.odps.aliyun.com");

                                // The tree shows the project name, with the identifier appended
                                // after it.
                                ProjectWithSettingCheckedTreeNode prodOdpsNode = new ProjectWithSettingCheckedTreeNode(
                                    projectWithSetting, new ProjectDisplayHandler() {

                                    @Override
                                    public String getDisplayName() {
                                        return dataWorksProject.getProjectName();
                                    }

                                    @Override
                                    public String getAppendMessage() {
                                        return dataWorksProject.getProjectIdentifier();
                                    }
                                });
                                expandNode.add(prodOdpsNode);
                                if (expandNode instanceof CheckedTreeNode) {
                                    ((CheckedTreeNode) expandNode).setEnabled(true);
                                }
                            }
                            // Without this the tree would not redraw the region's new children.
                            treeModel.nodeStructureChanged(expandNode);
                        }

                        // The placeholder stays on failure, so collapsing and expanding the region
                        // again retries the fetch.
                        public void taskError(Exception e) {
                            String errorMsg = "List odps project failed : " + e.getMessage();
                            // The label is a Swing component, so the update is moved onto the
                            // event dispatch thread when the callback runs elsewhere.
                            if (SwingUtilities.isEventDispatchThread()) {
                                errorMsgLabel.setText("<html><font color=\"red\">" + errorMsg + "</font></html>");
                            } else {
                                SwingUtilities.invokeLater(() -> errorMsgLabel
                                    .setText("<html><font color=\"red\">" + errorMsg + "</font></html>"));
                            }
                        }
                    });
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {

            }
        });
        treeModel.nodeStructureChanged(root);
        // Row 0 is the root; expanding it shows the region nodes.
        myCheckboxTree.expandRow(0);
        // Selecting row 0 is skipped when there are no regions.
        if (regionInfos.size() != 0) {
            myCheckboxTree.setSelectionRow(0);
        }
    }

}
