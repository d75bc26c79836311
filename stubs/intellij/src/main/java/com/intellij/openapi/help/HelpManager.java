// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.help.HelpManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.help;

import com.intellij.openapi.application.ApplicationManager;

/**
 * Opens the help of a topic (an application component, kept under this class's name).
 */
public abstract class HelpManager {
    public static HelpManager getInstance() {
        return (HelpManager) ApplicationManager.getApplication().getPicoContainer().getComponentInstance(HelpManager.class.getName());
    }

    public abstract void invokeHelp(String id);
}
