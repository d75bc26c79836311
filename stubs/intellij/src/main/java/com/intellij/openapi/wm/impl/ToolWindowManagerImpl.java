// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.wm.impl.ToolWindowManagerImpl (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's tool-window manager: each tool window keeps its contents as tabs and, once shown or activated,
 * shows them in a window of its own (not in a headless JVM).
 */
public class ToolWindowManagerImpl extends ToolWindowManagerEx {
    private final Project project;
    private final Map<String, ToolWindowImpl> windows = new LinkedHashMap<>();
    private final List<ToolWindowManagerListener> listeners = new ArrayList<>();

    public ToolWindowManagerImpl(Project project) {
        this.project = project;
    }

    /**
     * Registers a tool window declared in plugin.xml; its factory fills it when it is first shown.
     */
    public ToolWindow registerToolWindow(String id, ToolWindowAnchor anchor, ToolWindowFactory factory) {
        ToolWindowImpl window = (ToolWindowImpl) registerToolWindow(id, false, anchor, false);
        window.factory = factory;
        factory.init(window);
        window.available = factory.shouldBeAvailable(project);
        return window;
    }

    @Override
    public ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor,
                                         boolean secondary) {
        if (windows.containsKey(id)) {
            throw new IllegalArgumentException("Tool window " + id + " is already registered");
        }
        // The canCloseContent and secondary arguments are ignored in this stub, unlike the
        // platform, where they decide whether content tabs can be closed and where the window sits
        // on its anchor side.
        ToolWindowImpl window = new ToolWindowImpl(id, anchor);
        windows.put(id, window);
        for (ToolWindowManagerListener listener : new ArrayList<>(listeners)) {
            listener.toolWindowRegistered(id);
        }
        return window;
    }

    @Override
    public void unregisterToolWindow(String id) {
        ToolWindowImpl window = windows.remove(id);
        if (window != null) {
            window.hide(null);
        }
    }

    @Override
    public ToolWindow getToolWindow(String id) {
        return windows.get(id);
    }

    @Override
    public String[] getToolWindowIds() {
        return windows.keySet().toArray(new String[0]);
    }

    @Override
    public void addToolWindowManagerListener(ToolWindowManagerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeToolWindowManagerListener(ToolWindowManagerListener listener) {
        listeners.remove(listener);
    }

    private void fireStateChanged() {
        for (ToolWindowManagerListener listener : new ArrayList<>(listeners)) {
            listener.stateChanged();
        }
    }

    private class ToolWindowImpl implements ToolWindow {
        private final String id;
        private final ToolWindowAnchor anchor;
        private final ContentManagerImpl contentManager = new ContentManagerImpl();
        private ToolWindowFactory factory;
        private boolean available = true;
        private boolean visible;
        private Icon icon;
        private JFrame frame;

        ToolWindowImpl(String id, ToolWindowAnchor anchor) {
            this.id = id;
            this.anchor = anchor;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public ToolWindowAnchor getAnchor() {
            return anchor;
        }

        @Override
        public ContentManager getContentManager() {
            return contentManager;
        }

        @Override
        public void activate(Runnable runnable) {
            activate(runnable, true);
        }

        @Override
        public void activate(Runnable runnable, boolean autoFocusContents) {
            // The autoFocusContents flag is ignored in this stub: activation only shows the
            // window, while the platform's activate also moves focus into the tool window.
            show(runnable);
        }

        @Override
        public void show(Runnable runnable) {
            if (factory != null) {
                ToolWindowFactory f = factory;
                factory = null;
                f.createToolWindowContent(project, this);
            }
            visible = true;
            // This stub shows each tool window in a separate 640 by 480 JFrame titled with its id,
            // while the platform docks it in the project's IDE frame at its anchor side.
            if (!GraphicsEnvironment.isHeadless()) {
                if (frame == null) {
                    frame = new JFrame(id);
                    frame.setContentPane(contentManager.getComponent());
                    frame.setSize(640, 480);
                }
                frame.setVisible(true);
            }
            fireStateChanged();
            if (runnable != null) {
                runnable.run();
            }
        }

        @Override
        public void hide(Runnable runnable) {
            visible = false;
            if (frame != null) {
                frame.setVisible(false);
            }
            fireStateChanged();
            if (runnable != null) {
                runnable.run();
            }
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public boolean isAvailable() {
            return available;
        }

        @Override
        public void setAvailable(boolean available, Runnable runnable) {
            this.available = available;
            if (runnable != null) {
                runnable.run();
            }
        }

        @Override
        public void setIcon(Icon icon) {
            this.icon = icon;
        }

        @Override
        public Icon getIcon() {
            return icon;
        }
    }

    /** The tabs of a tool window; they give its contents' actions the project, as the IDE's frame does. */
    private class ProjectTabs extends JTabbedPane implements DataProvider {
        @Override
        public Object getData(String dataId) {
            return CommonDataKeys.PROJECT.is(dataId) ? project : null;
        }
    }

    private class ContentManagerImpl implements ContentManager {
        private final List<Content> contents = new ArrayList<>();
        private final JTabbedPane tabs = new ProjectTabs();

        @Override
        public void addContent(Content content) {
            contents.add(content);
            tabs.addTab(content.getDisplayName(), content.getComponent());
        }

        @Override
        public boolean removeContent(Content content, boolean dispose) {
            int index = contents.indexOf(content);
            if (index < 0) {
                return false;
            }
            contents.remove(index);
            tabs.removeTabAt(index);
            if (dispose) {
                content.dispose();
            }
            return true;
        }

        @Override
        public void removeAllContents(boolean dispose) {
            for (Content content : getContents()) {
                removeContent(content, dispose);
            }
        }

        @Override
        public void setSelectedContent(Content content) {
            int index = contents.indexOf(content);
            if (index >= 0) {
                tabs.setSelectedIndex(index);
            }
        }

        @Override
        public Content getSelectedContent() {
            int index = tabs.getSelectedIndex();
            return index < 0 ? null : contents.get(index);
        }

        @Override
        public Content[] getContents() {
            return contents.toArray(new Content[0]);
        }

        @Override
        public int getContentCount() {
            return contents.size();
        }

        @Override
        public ContentFactory getFactory() {
            return ContentFactory.SERVICE.getInstance();
        }

        @Override
        public JComponent getComponent() {
            return tabs;
        }
    }
}
