// Stand-in for the IntelliJ Platform 183 class com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.psi.codeStyle;

import com.intellij.application.options.IndentOptionsEditor;
import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;

/**
 * A language's part of the code style settings (extension langCodeStyleSettingsProvider): its default
 * common settings, the options of each standard page and their sample code.
 */
public abstract class LanguageCodeStyleSettingsProvider {
    public static final ExtensionPointName<LanguageCodeStyleSettingsProvider> EP_NAME =
            ExtensionPointName.create("com.intellij.langCodeStyleSettingsProvider");

    public enum SettingsType {
        BLANK_LINES_SETTINGS, SPACING_SETTINGS, WRAPPING_AND_BRACES_SETTINGS, INDENT_SETTINGS, LANGUAGE_SPECIFIC
    }

    public abstract Language getLanguage();

    public abstract String getCodeSample(SettingsType settingsType);

    public void customizeSettings(CodeStyleSettingsCustomizable consumer, SettingsType settingsType) {
    }

    public IndentOptionsEditor getIndentOptionsEditor() {
        return null;
    }

    public CommonCodeStyleSettings getDefaultCommonSettings() {
        return new CommonCodeStyleSettings(getLanguage());
    }

    /** The registered provider of a language, or null. */
    public static LanguageCodeStyleSettingsProvider forLanguage(Language language) {
        for (LanguageCodeStyleSettingsProvider provider : EP_NAME.getExtensions()) {
            if (provider.getLanguage() == language) {
                return provider;
            }
        }
        return null;
    }
}
