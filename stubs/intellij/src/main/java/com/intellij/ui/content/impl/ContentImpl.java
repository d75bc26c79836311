// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.content.impl.ContentImpl (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.content.impl;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.ui.content.Content;

import javax.swing.JComponent;

/**
 * A tool-window tab holding its component and name.
 */
public class ContentImpl extends UserDataHolderBase implements Content {
    private final JComponent component;
    private String displayName;
    private boolean closeable = true;
    private JComponent preferredFocusable;

    public ContentImpl(JComponent component, String displayName, boolean isLockable) {
        this.component = component;
        this.displayName = displayName;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean isCloseable() {
        return closeable;
    }

    @Override
    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    @Override
    public void setPreferredFocusableComponent(JComponent component) {
        preferredFocusable = component;
    }

    @Override
    public JComponent getPreferredFocusableComponent() {
        return preferredFocusable == null ? component : preferredFocusable;
    }

    @Override
    public void dispose() {
    }
}
