/*
 * Builds a four-level tree in a ProjectExplorerModel: endpoint, project, tables group and one
 * table. It then registers a listener that records the user object of the first child in each
 * removal event. Finally it calls deleteEntityNode with the endpoint text and the table, and
 * checks that the tables node is empty and that exactly one removal event carried that table.
 */
package com.aliyun.odps.studio.project.explorer;

import static org.junit.Assert.assertEquals;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

/**
 * The explorer tree's model as the project explorer changes it when the project's meta changes.
 */
public class ProjectExplorerModelTest {

    @Test
    public void aDeletedTableLeavesTheShownTree() throws Exception {
        // The project is registered with the studio's project list before the tree is built, so it
        // is known when deleteEntityNode runs.
        StudioOdpsProject project = new StudioOdpsProject((com.aliyun.odps.compiler.meta.Project) null, null);
        StudioManager.getInstance().getStudioOdpsProjects().addProject(project);
        // This endpoint text is both the endpoint node's user object and the key passed to
        // deleteEntityNode, so the two always match.
        String endpoint = project.getServiceProject().getEndpoint();
        ProjectExplorerModel model = new ProjectExplorerModel();
        DefaultMutableTreeNode endpointNode = new DefaultMutableTreeNode(endpoint);
        DefaultMutableTreeNode projectNode = new DefaultMutableTreeNode(project);
        DefaultMutableTreeNode tablesNode = new DefaultMutableTreeNode(
                StudioBundle.msg("projectExplorerView.tree.node.tables"));
        StudioOdpsTable table = new StudioOdpsTable("t1", project.getProjectName(), null);
        // All four insertions happen before the listener is added, so the list below can only ever
        // hold removals.
        model.insertNodeInto(endpointNode, (DefaultMutableTreeNode) model.getRoot(), 0);
        model.insertNodeInto(projectNode, endpointNode, 0);
        model.insertNodeInto(tablesNode, projectNode, 0);
        model.insertNodeInto(new DefaultMutableTreeNode(table), tablesNode, 0);
        List<Object> removed = new ArrayList<>();
        model.addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) {
            }

            public void treeNodesInserted(TreeModelEvent e) {
            }

            public void treeNodesRemoved(TreeModelEvent e) {
                // Only the first child of each event is kept, so one event removing the table node
                // gives a list of size 1 holding the table.
                removed.add(((DefaultMutableTreeNode) e.getChildren()[0]).getUserObject());
            }

            public void treeStructureChanged(TreeModelEvent e) {
            }
        });

        model.deleteEntityNode(endpoint, table);
        // An empty task waits on the event thread; anything queued there before it has run by the
        // time the assertions read the tree.
        EventQueue.invokeAndWait(() -> { });

        assertEquals(0, tablesNode.getChildCount());
        assertEquals(1, removed.size());
        assertEquals(table, removed.get(0));
    }
}
