// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.content.ContentManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.content;

import javax.swing.JComponent;

/**
 * The contents (tabs) of a tool window.
 */
public interface ContentManager {
    void addContent(Content content);

    boolean removeContent(Content content, boolean dispose);

    void removeAllContents(boolean dispose);

    void setSelectedContent(Content content);

    Content getSelectedContent();

    Content[] getContents();

    int getContentCount();

    ContentFactory getFactory();

    JComponent getComponent();
}
