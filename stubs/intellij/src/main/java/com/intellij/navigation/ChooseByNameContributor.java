// Stand-in for the IntelliJ Platform 183 class com.intellij.navigation.ChooseByNameContributor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.navigation;

import com.intellij.openapi.project.Project;

/**
 * Names and the items behind them for "go to symbol" (extension gotoSymbolContributor).
 */
public interface ChooseByNameContributor {
    String[] getNames(Project project, boolean includeNonProjectItems);

    NavigationItem[] getItemsByName(String name, String pattern, Project project, boolean includeNonProjectItems);
}
