// Stand-in for the IntelliJ Platform 183 class com.intellij.psi.codeStyle.CodeStyleSettingsProvider (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;

/**
 * A plug-in's custom code style settings and their settings page (extension codeStyleSettingsProvider).
 */
public abstract class CodeStyleSettingsProvider {
    public static final ExtensionPointName<CodeStyleSettingsProvider> EP_NAME =
            ExtensionPointName.create("com.intellij.codeStyleSettingsProvider");

    public CustomCodeStyleSettings createCustomSettings(CodeStyleSettings settings) {
        return null;
    }

    public abstract Configurable createSettingsPage(CodeStyleSettings settings, CodeStyleSettings originalSettings);

    public Language getLanguage() {
        return null;
    }
}
