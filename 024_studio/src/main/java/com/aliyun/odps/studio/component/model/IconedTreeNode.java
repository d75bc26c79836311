/*
 * A Swing tree node whose icon is fixed at construction and returned through Iconable; the user
 * object is handled by DefaultMutableTreeNode.
 */
package com.aliyun.odps.studio.component.model;

import com.aliyun.odps.studio.project.api.Iconable;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class IconedTreeNode extends DefaultMutableTreeNode implements Iconable {

    private Icon icon;

    public IconedTreeNode(Object userObject, Icon icon) {
        super(userObject);
        this.icon = icon;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }
}
