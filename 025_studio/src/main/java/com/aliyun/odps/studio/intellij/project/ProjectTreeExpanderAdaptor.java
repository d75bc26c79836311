/*
 * Adapts the studio's own ProjectTreeExpander to the platform's TreeExpander interface. Each of
 * the four expand and collapse calls passes straight through to the wrapped instance, with no
 * extra state or checks.
 */
package com.aliyun.odps.studio.intellij.project;

import com.aliyun.odps.studio.project.explorer.ProjectTreeExpander;
import com.intellij.ide.TreeExpander;

public class ProjectTreeExpanderAdaptor implements TreeExpander {

    private ProjectTreeExpander treeExpander;

    public ProjectTreeExpanderAdaptor(ProjectTreeExpander treeExpander) {
        this.treeExpander = treeExpander;
    }

    @Override
    public void expandAll() {
        treeExpander.expandAll();
    }

    @Override
    public boolean canExpand() {
        return treeExpander.canExpand();
    }

    @Override
    public void collapseAll() {
        treeExpander.collapseAll();
    }

    @Override
    public boolean canCollapse() {
        return treeExpander.canCollapse();
    }
}
