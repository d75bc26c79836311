// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.filters.TextConsoleBuilderFactory (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.filters;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

/**
 * Creates console builders for a project.
 */
public class TextConsoleBuilderFactory {
    private static final TextConsoleBuilderFactory INSTANCE = new TextConsoleBuilderFactory();

    public static TextConsoleBuilderFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the scope, unlike the platform, whose console uses it.
     */
    public TextConsoleBuilder createBuilder(Project project, GlobalSearchScope scope) {
        return new TextConsoleBuilder() {
            private boolean viewer;

            @Override
            public ConsoleView getConsole() {
                return new ConsoleViewImpl(project, viewer);
            }

            @Override
            public void setViewer(boolean isViewer) {
                viewer = isViewer;
            }
        };
    }
}
