// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.popup.JBPopupAdapter (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui.popup;

/**
 * A popup listener whose methods do nothing unless overridden.
 */
public abstract class JBPopupAdapter implements JBPopupListener {
}
