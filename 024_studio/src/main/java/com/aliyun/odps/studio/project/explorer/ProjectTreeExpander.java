/*
 * Expands or collapses every node under the tree's root recursively, but never enters or toggles
 * table, function or resource nodes. Because those nodes are skipped, a bulk expand does not fire
 * the view's expansion listener, which would start an async load for each placeholder node.
 * collapseAll expands the root again afterwards so that its children stay listed.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.studio.project.odps.StudioOdpsFunctionWithOverloads;
import com.aliyun.odps.studio.project.odps.StudioOdpsResource;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;

import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ProjectTreeExpander {

    private final JTree  myTree;
    private final Object myRoot;

    public ProjectTreeExpander(JTree tree, Object root) {
        this.myTree = tree;
        myRoot = root;
    }

    public void expandRoot() {
        myTree.expandPath(new TreePath(myRoot));
    }

    public void expandAll() {
        expandAll(myTree, new TreePath(myRoot), true);
    }

    public void collapseAll() {
        expandAll(myTree, new TreePath(myRoot), false);
        expandRoot();
    }

    /**
     * Children are handled before their parent, depth first. A lazy-load node is skipped whole,
     * itself included, so its placeholder child is never expanded and no load starts.
     */
    private void expandAll(JTree tree, TreePath parent, boolean expand) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent.getLastPathComponent();

        boolean isLazyLoad = isLazyLoadEntity(node.getUserObject());

        if (!isLazyLoad) {
            if (node.getChildCount() > 0) {
                Enumeration e = node.children();
                while (e.hasMoreElements()) {
                    TreeNode n = (TreeNode) e.nextElement();
                    TreePath path = parent.pathByAddingChild(n);
                    expandAll(tree, path, expand);
                }
            }

            if (expand) {
                tree.expandPath(parent);
            } else {
                tree.collapsePath(parent);
            }
        }
    }

    /**
     * Both checks only report whether the tree is on screen; they do not depend on the tree's
     * current expansion state.
     */
    public boolean canExpand() {
        return myTree.isShowing();
    }

    public boolean canCollapse() {
        return myTree.isShowing();
    }

    private boolean isLazyLoadEntity(Object o) {
        return o instanceof StudioOdpsTable
                || o instanceof StudioOdpsFunctionWithOverloads
                || o instanceof StudioOdpsResource;
    }
}
