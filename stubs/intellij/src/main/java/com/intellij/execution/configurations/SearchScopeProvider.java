// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.SearchScopeProvider (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

/**
 * The search scope a run's console resolves names in.
 */
public class SearchScopeProvider {
    /**
     * Always empty here, unlike the platform's.
     */
    public static GlobalSearchScope createSearchScope(Project project, RunProfile runProfile) {
        return GlobalSearchScope.EMPTY_SCOPE;
    }
}
