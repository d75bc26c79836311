// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.popup.ListPopup (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui.popup;

/**
 * A popup of a list of choices.
 */
public interface ListPopup extends JBPopup {
}
