// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.popup.JBPopupListener (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui.popup;

/**
 * Told when a popup opens and closes.
 */
public interface JBPopupListener {
    default void beforeShown(LightweightWindowEvent event) {
    }

    default void onClosed(LightweightWindowEvent event) {
    }
}
