// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.roots.ui.configuration.ModulesProvider (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.roots.ui.configuration;

import com.intellij.openapi.module.Module;

/**
 * The modules a wizard or settings page sees.
 */
public interface ModulesProvider {
    Module[] getModules();

    Module getModule(String name);
}
