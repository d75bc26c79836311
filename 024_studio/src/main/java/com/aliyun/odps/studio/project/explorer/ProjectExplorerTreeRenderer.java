/*
 * Draws project explorer tree rows: one shared renderer starts from the default look for each row,
 * then sets icon, tooltip and extra text from the node and its user object. Later checks override
 * earlier ones, so an Iconable user object's icon replaces an IconedTreeNode's icon, and the
 * partition-column tooltip replaces one from Tooltipable.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.studio.component.model.IconedTreeNode;
import com.aliyun.odps.studio.project.api.Iconable;
import com.aliyun.odps.studio.project.api.Tooltipable;
import com.aliyun.odps.studio.project.odps.StudioOdpsColumn;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsResource;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ProjectExplorerTreeRenderer extends DefaultTreeCellRenderer {

    /**
     * One shared instance, since a Swing tree renderer returns the same component for every row.
     */
    private static final ProjectExplorerTreeRenderer INSTANCE = new ProjectExplorerTreeRenderer();

    public static ProjectExplorerTreeRenderer getInstance() {
        return INSTANCE;
    }

    private static final String SYNC_INDICATOR = " (syncing) ";

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
        int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Cleared first because the component is reused, so a row without a tooltip does not keep
        // the previous row's tooltip.
        setToolTipText(null);

        if (value instanceof IconedTreeNode) {
            setIcon(((IconedTreeNode) value).getIcon());
        }

        if (value instanceof DefaultMutableTreeNode) {
            Object userObj = ((DefaultMutableTreeNode)value).getUserObject();

            if (userObj instanceof Iconable) {
                setIcon(((Iconable) userObj).getIcon());
            }

            if (userObj instanceof Tooltipable) {
                try {
                    String tooltipText = ((Tooltipable) userObj).getTooltip();
                    if (tooltipText != null) {
                        setToolTipText(tooltipText);
                    }
                } catch (Throwable t) {
                    setToolTipText(t.getMessage());
                }
            }

            if (userObj instanceof StudioOdpsProject) {
                StudioOdpsProject odpsProject = (StudioOdpsProject)userObj;
                // Unsynced projects get ' (syncing) ' appended to their label.
                if (!odpsProject.isSynced()) {
                    setText(getText() + SYNC_INDICATOR);
                }
            }

            if (userObj instanceof StudioOdpsColumn) {
                if (((StudioOdpsColumn) userObj).isPartitionColumn()) {
                    setToolTipText("partition column");
                }
            }

            if (userObj instanceof StudioOdpsResource) {
                StudioOdpsResource resource = (StudioOdpsResource)userObj;
                // Synced resources show their size in bytes, so a size of 2048 gives 'name
                // (2048B)'; unsynced ones keep the plain label.
                String extraInfo = resource.isSynced() ? " (" + resource.getSize() + "B)" : "";
                setText(getText() + extraInfo);
            }
        }

        return this;
    }
}
