// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.options.ConfigurableProvider (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.options;

/**
 * Creates a settings page (the provider attribute of applicationConfigurable in plugin.xml).
 */
public abstract class ConfigurableProvider {
    public abstract Configurable createConfigurable();

    public boolean canCreateConfigurable() {
        return true;
    }
}
