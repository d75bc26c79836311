// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.TreeExpander (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide;

/**
 * Expands and collapses a tree view.
 */
public interface TreeExpander {
    void expandAll();

    boolean canExpand();

    void collapseAll();

    boolean canCollapse();
}
