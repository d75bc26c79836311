// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.content.Content (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;

import javax.swing.JComponent;

/**
 * One tab of a tool window.
 */
public interface Content extends UserDataHolder, Disposable {
    JComponent getComponent();

    String getDisplayName();

    void setDisplayName(String displayName);

    boolean isCloseable();

    void setCloseable(boolean closeable);

    void setPreferredFocusableComponent(JComponent component);

    JComponent getPreferredFocusableComponent();
}
