// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.content.MessageView (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.content;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;

/**
 * The Messages tool window of a project, where compilers show their output as tabs.
 */
public interface MessageView {
    ContentManager getContentManager();

    final class SERVICE {
        private SERVICE() {
        }

        /**
         * The project's Messages view; its tool window is registered at the bottom on first use.
         */
        public static MessageView getInstance(Project project) {
            ToolWindowManager manager = ToolWindowManager.getInstance(project);
            ToolWindow window = manager.getToolWindow(ToolWindowId.MESSAGES_WINDOW);
            if (window == null) {
                window = manager.registerToolWindow(ToolWindowId.MESSAGES_WINDOW, true, ToolWindowAnchor.BOTTOM, false);
            }
            ToolWindow messages = window;
            return messages::getContentManager;
        }
    }
}
