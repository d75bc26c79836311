// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.wm.ToolWindowFactory (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

/**
 * Fills a tool window registered in plugin.xml when it is first shown.
 */
public interface ToolWindowFactory {
    void createToolWindowContent(Project project, ToolWindow toolWindow);

    default void init(ToolWindow window) {
    }

    default boolean shouldBeAvailable(Project project) {
        return true;
    }
}
