// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.CommonActionsManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.JComponent;

/**
 * The IDE's common actions, such as expanding and collapsing a tree.
 */
public class CommonActionsManager {
    private static final CommonActionsManager INSTANCE = new CommonActionsManager();

    public static CommonActionsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Both factories ignore the component in this stub, while IntelliJ registers the expand or
     * collapse shortcut on it.
     */
    public AnAction createExpandAllAction(TreeExpander expander, JComponent component) {
        return new AnAction("Expand All", null, AllIcons.Actions.Expandall) {
            @Override
            public void actionPerformed(AnActionEvent e) {
                expander.expandAll();
            }

            @Override
            public void update(AnActionEvent e) {
                e.getPresentation().setEnabled(expander.canExpand());
            }
        };
    }

    public AnAction createCollapseAllAction(TreeExpander expander, JComponent component) {
        return new AnAction("Collapse All", null, AllIcons.Actions.Collapseall) {
            @Override
            public void actionPerformed(AnActionEvent e) {
                expander.collapseAll();
            }

            @Override
            public void update(AnActionEvent e) {
                e.getPresentation().setEnabled(expander.canCollapse());
            }
        };
    }
}
