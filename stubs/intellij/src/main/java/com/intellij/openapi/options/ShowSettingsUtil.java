// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.options.ShowSettingsUtil (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.options;

import com.intellij.ide.actions.ShowSettingsUtilImpl;
import com.intellij.openapi.project.Project;

/**
 * Opens the settings dialog on a page.
 */
public abstract class ShowSettingsUtil {
    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtilImpl();

    public static ShowSettingsUtil getInstance() {
        return INSTANCE;
    }

    public abstract void showSettingsDialog(Project project, String nameToSelect);
}
