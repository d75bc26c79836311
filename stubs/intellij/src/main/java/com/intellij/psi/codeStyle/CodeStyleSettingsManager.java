// Stand-in for the IntelliJ Platform 183 class com.intellij.psi.codeStyle.CodeStyleSettingsManager (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

/**
 * Gives each project its code style settings, created on first use.
 */
public class CodeStyleSettingsManager {
    private static final Key<CodeStyleSettings> SETTINGS = Key.create("code.style.settings");

    public static CodeStyleSettings getSettings(Project project) {
        CodeStyleSettings settings = project.getUserData(SETTINGS);
        if (settings == null) {
            // Fresh defaults: the project's saved code style is never loaded, unlike in the IDE.
            settings = new CodeStyleSettings();
            project.putUserData(SETTINGS, settings);
        }
        return settings;
    }
}
