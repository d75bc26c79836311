// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.treeStructure.Tree (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.treeStructure;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class Tree extends JTree {
    public Tree() {
        super((TreeModel) null);
    }

    public Tree(TreeModel model) {
        super(model);
    }

    /** Accepts or rejects a node's user object. */
    public interface NodeFilter<T> {
        boolean accept(T node);
    }
}
