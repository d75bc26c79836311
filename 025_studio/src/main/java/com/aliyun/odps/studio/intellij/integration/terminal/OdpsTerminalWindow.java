/*
 * Registers a bottom tool window for the terminal and fills it lazily: a tool window state
 * listener opens a session the first time the window is visible with no content. One tabbed widget
 * is kept in myTerminalWidget and shared by openSession, the tab-closed handler and the project
 * disposer. openSession reuses a tab whose connector name equals the runner's runningTargetName,
 * and opens a new session otherwise. When the last session closes, the content is removed, the
 * widget disposed and the window hidden, so the next show rebuilds it.
 */
package com.aliyun.odps.studio.intellij.integration.terminal;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.intellij.ide.ui.UISettings;
import com.intellij.ide.ui.UISettingsListener;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.util.ui.UIUtil;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.TabbedTerminalWidget;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * MaxCompute Terminal
 */
public class OdpsTerminalWindow {

    /**
     * Tool window id, read from the message bundle when the class loads.
     */
    public static final String TOOL_WINDOW_ID = StudioBundle.msg("terminal.window.id");
    private Project project;
    /**
     * Null until the first session is created, and null again after the last session closes or the
     * project is disposed.
     */
    private OdpsTabbedTerminalWidget myTerminalWidget;

    public OdpsTerminalWindow(Project project) {
        this.project = project;
    }

    /**
     * The window starts unavailable after registration; initTerminal has already attached the
     * listener that fills it.
     */
    public void createToolWindow() {
        ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
        ToolWindow toolWindow = toolWindowManager.registerToolWindow(TOOL_WINDOW_ID, false, ToolWindowAnchor.BOTTOM, false);
        toolWindow.setIcon(StudioManager.icons().DEFAULT_ICON());
        initTerminal(toolWindow);
        toolWindow.setAvailable(false, null);
    }

    /**
     * Init ODPS Terminal
     */
    private void initTerminal(ToolWindow toolWindow) {
        ((ToolWindowManagerEx) ToolWindowManager.getInstance(project)).addToolWindowManagerListener(new ToolWindowManagerListener() {
            @Override
            public void toolWindowRegistered(@NotNull String id) {
            }

            // Runs on every tool window manager state change. Content is created only when this
            // window is visible and empty, so later visibility changes keep the existing tabs. The
            // runner uses tab name "test" and no property file.
            @Override
            public void stateChanged() {
                ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID);
                if (window != null) {
                    boolean visible = window.isVisible();
                    if (visible && toolWindow.getContentManager().getContentCount() == 0) {
                        OdpsTerminalIntellijRunner terminalRunner = new OdpsTerminalIntellijRunner(project, "test", null);
                        openSession(window, terminalRunner);
                    }
                }
            }
        });
        // Disposing the project also disposes the widget if one is still open.
        Disposer.register(project, new Disposable() {
            @Override
            public void dispose() {
                if (myTerminalWidget != null) {
                    myTerminalWidget.dispose();
                    myTerminalWidget = null;
                }
            }
        });
    }

    /**
     * Builds the closeable content that holds the terminal. The content is passed as the widget's
     * parent disposable, and a tab-closed listener checks on the UI thread whether the window
     * should hide.
     */
    private Content createTerminalInContentPanel(@NotNull OdpsTerminalIntellijRunner terminalRunner,
                                                 @NotNull ToolWindow toolWindow) {
        TerminalToolWindowPanel panel = new TerminalToolWindowPanel(PropertiesComponent.getInstance(project), toolWindow);
        Content content = ContentFactory.SERVICE.getInstance().createContent(panel, "", false);
        content.setCloseable(true);
        myTerminalWidget = terminalRunner.createTerminalWidget(content);

        myTerminalWidget.addTabListener(new TabbedTerminalWidget.TabListener() {
            @Override
            public void tabClosed(JediTermWidget terminal) {
                UIUtil.invokeLaterIfNeeded(() -> {
                    // The widget can already be null if it was disposed before this queued check
                    // runs.
                    if (myTerminalWidget != null) {
                        hideIfNoActiveSessions(toolWindow, myTerminalWidget);
                    }
                });
            }
        });


        panel.setContent(myTerminalWidget.getComponent());
        panel.addFocusListener(createFocusListener());
        // Called with null; this panel's handler does nothing.
        panel.uiSettingsChanged(null);

        content.setPreferredFocusableComponent(myTerminalWidget.getComponent());
        return content;
    }

    /**
     * Example: with tabs "a" and "b" open and a runner named "b", tab index 1 is selected and the
     * window activated without starting a session. A runner named "c" instead starts a new session
     * on the widget.
     */
    public void openSession(@NotNull ToolWindow toolWindow, @NotNull OdpsTerminalIntellijRunner terminalRunner) {
        if(myTerminalWidget == null) {
            // A new widget starts its own first session in createTerminalWidget, so this branch
            // needs no openSession call.
            toolWindow.getContentManager().removeAllContents(true);
            Content content = createTerminalInContentPanel(terminalRunner, toolWindow);
            toolWindow.getContentManager().addContent(content);
        } else {
            // A null tab pane means a single session is shown, so only the current session's
            // connector name is compared.
            if (myTerminalWidget.getTerminalTabs() ==null) {
                if(myTerminalWidget.getCurrentSession().getTtyConnector().getName().equals(terminalRunner.runningTargetName())) {
                    toolWindow.activate(() -> {}, true);
                    return;
                }
            } else {
                int count = myTerminalWidget.getTerminalTabs().getTabCount();
                for (int i =0 ; i<count ; ++i) {
                    JediTermWidget termWidget = (JediTermWidget)myTerminalWidget.getTerminalTabs().getComponentAt(i);
                    if(termWidget.getTtyConnector().getName().equals(terminalRunner.runningTargetName())) {
                        myTerminalWidget.getTerminalTabs().setSelectedIndex(i);
                        toolWindow.activate(() -> {}, true);
                        return;
                    }
                }
            }
            terminalRunner.openSession(myTerminalWidget);
        }
        toolWindow.activate(() -> {}, true);
    }

    /**
     * Acts only when the widget reports no active sessions; otherwise closing a tab leaves the
     * window as it is.
     */
    private void hideIfNoActiveSessions(@NotNull ToolWindow toolWindow, @NotNull TabbedTerminalWidget terminal) {
        if(terminal.isNoActiveSessions()) {
            toolWindow.getContentManager().removeAllContents(true);
            myTerminalWidget.dispose();
            myTerminalWidget = null;
            toolWindow.hide(null);
        }
    }

    /**
     * Non-vertical, borderless tool window panel whose UI settings handler does nothing.
     */
    class TerminalToolWindowPanel extends SimpleToolWindowPanel implements UISettingsListener {
        private final PropertiesComponent myPropertiesComponent;
        private final ToolWindow myWindow;

        public TerminalToolWindowPanel(PropertiesComponent propertiesComponent, ToolWindow window) {
            super(false, true);
            this.myPropertiesComponent = propertiesComponent;
            this.myWindow = window;
        }

        @Override
        public void uiSettingsChanged(UISettings uiSettings) {
        }
    }

    /**
     * Passes focus from the panel on to the terminal component, when a widget exists.
     */
    private FocusListener createFocusListener() {
        return new FocusListener() {
            public void focusGained(FocusEvent e) {
                JComponent component = OdpsTerminalWindow.this.getComponentToFocus();
                if (component != null) {
                  component.requestFocusInWindow();
                }
            }

            public void focusLost(FocusEvent e) {
            }
        };
    }

    private JComponent getComponentToFocus() {
        return myTerminalWidget != null ? myTerminalWidget.getComponent() : null;
    }
}
