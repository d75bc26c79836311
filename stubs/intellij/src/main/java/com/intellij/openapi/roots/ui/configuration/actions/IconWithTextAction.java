// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.roots.ui.configuration.actions.IconWithTextAction (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.roots.ui.configuration.actions;

/**
 * The older name of the toolbar action shown as its icon with its text.
 */
public abstract class IconWithTextAction extends com.intellij.openapi.actionSystem.ex.IconWithTextAction {
}
