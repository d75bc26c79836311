/*
 * Fills the job explorer tool window with the panel held by the project's OdpsStudioController
 * instead of building a new one, so the controller and the tool window share the same
 * JobExplorerWindow instance. Marking the factory DumbAware lets the tool window open while the
 * IDE is indexing.
 */
package com.aliyun.odps.studio.intellij.job.ui.list;

import com.aliyun.odps.studio.intellij.component.ui.OdpsStudioController;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import org.jetbrains.annotations.NotNull;

public class JobExplorerToolWindowFactory implements ToolWindowFactory, DumbAware {

    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        OdpsStudioController odpsStudioController = project.getComponent(OdpsStudioController.class);
        JobExplorerWindow jobExplorerWindow = odpsStudioController.getJobExplorerWindow();
        ContentManager contentManager = toolWindow.getContentManager();
        // The tab gets a null display name and is not lockable.
        Content content = contentManager.getFactory().createContent(jobExplorerWindow, null, false);
        contentManager.addContent(content);
    }
}
