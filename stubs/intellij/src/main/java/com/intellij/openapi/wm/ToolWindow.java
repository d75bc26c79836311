// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.wm.ToolWindow (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

import javax.swing.Icon;

/**
 * A tool window: contents shown beside the editors.
 */
public interface ToolWindow {
    String getId();

    ToolWindowAnchor getAnchor();

    ContentManager getContentManager();

    void activate(Runnable runnable);

    void activate(Runnable runnable, boolean autoFocusContents);

    void show(Runnable runnable);

    void hide(Runnable runnable);

    boolean isVisible();

    boolean isAvailable();

    void setAvailable(boolean available, Runnable runnable);

    void setIcon(Icon icon);

    Icon getIcon();
}
