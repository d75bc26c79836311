/*
 * Fills the project explorer tool window with the explorer panel held by the project's
 * OdpsStudioController, wrapped in a single content with no display name that is not lockable. The
 * factory is DumbAware, so the window stays available while the IDE is indexing.
 */
package com.aliyun.odps.studio.intellij.project;

import com.aliyun.odps.studio.intellij.component.ui.OdpsStudioController;
import com.aliyun.odps.studio.intellij.project.ui.ProjectExplorerWindow;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import org.jetbrains.annotations.NotNull;

public class ProjectExplorerToolWindowFactory implements ToolWindowFactory, DumbAware {
    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        // The panel is taken from the per-project controller rather than built here.
        OdpsStudioController controller = project.getComponent(OdpsStudioController.class);
        ProjectExplorerWindow projectExplorerWindow = controller.getProjectExplorerWindow();
        ContentManager contentManager = toolWindow.getContentManager();
        Content content = contentManager
            .getFactory()
            .createContent(projectExplorerWindow, null, false);
        toolWindow.getContentManager().addContent(content);
    }
}
