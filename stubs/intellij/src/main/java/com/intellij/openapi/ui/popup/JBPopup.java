// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.popup.JBPopup (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.RelativePoint;

import java.awt.Component;
import java.awt.event.InputEvent;

import javax.swing.JComponent;

/**
 * A popup window over a component.
 */
public interface JBPopup {
    JComponent getContent();

    void show(RelativePoint point);

    void showUnderneathOf(Component component);

    void showInCenterOf(Component component);

    void cancel();

    void closeOk(InputEvent event);

    boolean isVisible();

    void addListener(JBPopupListener listener);
}
