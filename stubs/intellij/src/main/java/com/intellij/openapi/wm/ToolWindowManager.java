// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.wm.ToolWindowManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

/**
 * The tool windows of a project; the project holds the implementation as a component.
 */
public abstract class ToolWindowManager {
    public static ToolWindowManager getInstance(Project project) {
        return project.getComponent(ToolWindowManager.class);
    }

    public abstract ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor,
                                                  boolean secondary);

    public abstract void unregisterToolWindow(String id);

    public abstract ToolWindow getToolWindow(String id);

    public abstract String[] getToolWindowIds();
}
