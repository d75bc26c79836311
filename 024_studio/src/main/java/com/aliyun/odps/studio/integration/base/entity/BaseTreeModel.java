/*
 * Swing tree model whose add and remove calls can come from any thread. Off the event dispatch
 * thread the change is queued with invokeLater, so it has not happened yet when the call returns.
 */
package com.aliyun.odps.studio.integration.base.entity;

import java.util.Enumeration;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class BaseTreeModel extends DefaultTreeModel {

    private final DefaultMutableTreeNode rootNode;

    public BaseTreeModel(DefaultMutableTreeNode rootNode) {
        // Calling super(null) and then setRoot makes the given node both the model root and the
        // fallback parent used by addNode.
        super(null);
        this.rootNode = rootNode;
        setRoot(rootNode);
    }

    public void addNode(DefaultMutableTreeNode parent, DefaultMutableTreeNode child, boolean reOrder) {
        DefaultMutableTreeNode realParent = parent == null ? rootNode : parent;
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> addNode0(realParent, child, reOrder));
        } else {
            addNode0(realParent, child, reOrder);
        }
    }

    /**
     * With reOrder, the index counts the leading children whose label sorts before the new one,
     * ignoring case; for example, children a and c with new node B give index 1. An equal label
     * stops the scan, so the new node goes before it. This only keeps the children sorted if they
     * already are.
     */
    private void addNode0(DefaultMutableTreeNode parent, DefaultMutableTreeNode child, boolean reOrder) {
        if (reOrder) {
            Enumeration<DefaultMutableTreeNode> childrens = (Enumeration) parent.children();
            int index = 0;
            while (childrens.hasMoreElements() &&
                    child.getUserObject().toString().compareToIgnoreCase(childrens.nextElement().getUserObject().toString()) > 0) {
                index++;
            }
            this.insertNodeInto(child, parent, index);
        } else {
            int numOfChildren = parent.getChildCount();
            this.insertNodeInto(child, parent, numOfChildren);
        }
    }


    public void removeNode(DefaultMutableTreeNode removedNode) {
        // Null nodes and nodes without a parent are ignored.
        if (removedNode == null) return;

        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) removedNode.getParent();
        if (parent != null) {
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(() -> removeNodeFromParent(removedNode));
            } else {
                removeNodeFromParent(removedNode);
            }
        }
    }
}
