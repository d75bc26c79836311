// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.filters.HyperlinkInfo (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;

/**
 * What a link printed in a console does when followed.
 */
public interface HyperlinkInfo {
    void navigate(Project project);
}
