// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.MasterDetailsComponent (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.options.Configurable;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * A settings page of a list of items (the master tree) beside the selected item's details.
 */
public abstract class MasterDetailsComponent implements Configurable {
    protected final DefaultMutableTreeNode myRoot = new DefaultMutableTreeNode();
    protected final JTree myTree = new JTree(new DefaultTreeModel(myRoot));
    protected final JPanel myWholePanel = new JPanel(new BorderLayout());
    private final JPanel details = new JPanel(new BorderLayout());

    protected MasterDetailsComponent() {
        myTree.setRootVisible(false);
        myWholePanel.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(myTree), details),
                BorderLayout.CENTER);
    }

    protected abstract void processRemovedItems();

    protected abstract boolean wasObjectStored(Object editableObject);

    @Override
    public JComponent createComponent() {
        return myWholePanel;
    }

    /**
     * This is always false in this stub. The platform class reports unsaved edits made in the
     * tree's items.
     */
    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public void apply() {
        processRemovedItems();
    }
}
