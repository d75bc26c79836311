// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.plugins.PluginManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

/**
 * The plug-ins the host loaded.
 */
public class PluginManager extends PluginManagerCore {
    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        for (IdeaPluginDescriptor plugin : getPlugins()) {
            if (plugin.getPluginId().equals(id)) {
                return plugin;
            }
        }
        return null;
    }
}
