// Stand-in for the IntelliJ Platform 183 class com.intellij.psi.codeStyle.CodeStyleSettings (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.psi.codeStyle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The code style of a project: the common options and each language's custom settings.
 */
public class CodeStyleSettings {
    public boolean KEEP_LINE_BREAKS = true;
    public int KEEP_BLANK_LINES_IN_CODE = 2;

    private final Map<Class<? extends CustomCodeStyleSettings>, CustomCodeStyleSettings> custom = new LinkedHashMap<>();

    void addCustomSettings(CustomCodeStyleSettings settings) {
        custom.put(settings.getClass(), settings);
    }

    public <T extends CustomCodeStyleSettings> T getCustomSettings(Class<T> settingsClass) {
        return settingsClass.cast(custom.get(settingsClass));
    }
}
