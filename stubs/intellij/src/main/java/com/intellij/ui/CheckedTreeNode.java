// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.CheckedTreeNode (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with a check box.
 */
public class CheckedTreeNode extends DefaultMutableTreeNode {
    protected boolean isChecked = true;
    private boolean enabled = true;

    public CheckedTreeNode(Object userObject) {
        super(userObject);
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
