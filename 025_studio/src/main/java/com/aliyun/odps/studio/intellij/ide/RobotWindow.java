/*
 * Registers the robot tool window on the right side with this panel as its only content, and
 * defers building the RobotView until the window is first shown. A tool-window manager listener
 * checks visibility on every state change. The hasSetContent flag makes sure the view is built and
 * set just once, so later show and hide cycles reuse it.
 */
package com.aliyun.odps.studio.intellij.ide;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import org.jetbrains.annotations.NotNull;

public class RobotWindow extends SimpleToolWindowPanel {
    public static final String TOOL_WINDOW_ID = StudioBundle.msg("robot.toolwindow.id");

    private RobotView view;
    private ToolWindowManagerEx manager;
    /**
     * Set once the view exists and never reset, so closing and reopening the window keeps the same
     * RobotView.
     */
    private boolean hasSetContent = false;
    Project project;

    public RobotWindow(Project project) {
        super(true, true);
        this.project = project;
        manager = (ToolWindowManagerEx) ToolWindowManager.getInstance(project);
        createToolWindowContent();
        addListener();
    }

    public void createToolWindowContent() {
        ToolWindow toolWindow = manager.registerToolWindow(TOOL_WINDOW_ID, true, ToolWindowAnchor.RIGHT, false);
        toolWindow.setIcon(StudioManager.icons().DEFAULT_ICON());
        ContentManager contentManager = toolWindow.getContentManager();
        // The content wraps this panel itself; the RobotView is later placed inside it with
        // setContent rather than added as a new content entry.
        Content content = contentManager.getFactory().createContent(this, null, false);
        toolWindow.getContentManager().addContent(content);
        toolWindow.setAvailable(true, null);
    }

    private void addListener() {
        manager.addToolWindowManagerListener(new ToolWindowManagerListener() {
            @Override
            public void toolWindowRegistered(@NotNull String s) {

            }

            @Override
            public void stateChanged() {
                // Looked up on each event by the same bundle key as TOOL_WINDOW_ID; a null result
                // means nothing happens.
                ToolWindow toolWindow = manager.getToolWindow(StudioBundle.msg("robot.toolwindow.id"));
                if (toolWindow != null) {
                    final boolean _visible = toolWindow.isVisible();
                    // the robot view is created lazily, the first time the tool window is shown
                    if (_visible && !hasSetContent) {
                        view = new RobotView(project);
                        setContent(view);
                        hasSetContent = true;
                    }
                }
            }
        });
    }
}
