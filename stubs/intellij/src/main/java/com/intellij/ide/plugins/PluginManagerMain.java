// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.plugins.PluginManagerMain (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.diagnostic.Logger;

/**
 * Tells the user that updated plug-ins take effect after a restart.
 */
public class PluginManagerMain {
    public static void notifyPluginsUpdated(com.intellij.openapi.project.Project project) {
        // Only logs; the platform shows a restart notification.
        Logger.getInstance(PluginManagerMain.class).info("Plug-ins were updated; they take effect after a restart");
    }
}
