// Stand-in for the IntelliJ Platform 183 class com.intellij.psi.codeStyle.CodeStyleSettings (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import com.intellij.openapi.extensions.Extensions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The code style of a project: the common options, each language's common settings (the defaults of its
 * LanguageCodeStyleSettingsProvider) and the custom settings each CodeStyleSettingsProvider creates.
 */
public class CodeStyleSettings {
    public boolean KEEP_LINE_BREAKS = true;
    public int KEEP_BLANK_LINES_IN_CODE = 2;

    private final Map<Class<? extends CustomCodeStyleSettings>, CustomCodeStyleSettings> custom = new LinkedHashMap<>();
    private final Map<Language, CommonCodeStyleSettings> common = new HashMap<>();

    public CodeStyleSettings() {
        if (Extensions.getRootArea().hasExtensionPoint(CodeStyleSettingsProvider.EP_NAME.getName())) {
            for (CodeStyleSettingsProvider provider : CodeStyleSettingsProvider.EP_NAME.getExtensions()) {
                CustomCodeStyleSettings settings = provider.createCustomSettings(this);
                if (settings != null) {
                    addCustomSettings(settings);
                }
            }
        }
    }

    void addCustomSettings(CustomCodeStyleSettings settings) {
        custom.put(settings.getClass(), settings);
    }

    public <T extends CustomCodeStyleSettings> T getCustomSettings(Class<T> settingsClass) {
        return settingsClass.cast(custom.get(settingsClass));
    }

    public CommonCodeStyleSettings getCommonSettings(Language language) {
        return common.computeIfAbsent(language, lang -> {
            LanguageCodeStyleSettingsProvider provider =
                    Extensions.getRootArea().hasExtensionPoint(LanguageCodeStyleSettingsProvider.EP_NAME.getName())
                            ? LanguageCodeStyleSettingsProvider.forLanguage(lang) : null;
            CommonCodeStyleSettings settings =
                    provider != null ? provider.getDefaultCommonSettings() : new CommonCodeStyleSettings(lang);
            if (settings.getIndentOptions() == null) {
                settings.initIndentOptions();
            }
            return settings;
        });
    }
}
