// Stand-in for the IntelliJ Platform 183 class com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.psi.codeStyle;

/**
 * A settings page that a language fills with the options it shows: common options by field name, and
 * fields of its own settings class (a check box for a boolean, a choice of names for an int).
 */
public interface CodeStyleSettingsCustomizable {
    String[] WRAP_OPTIONS = {"Do not wrap", "Wrap if long", "Chop down if long", "Wrap always"};
    int[] WRAP_VALUES = {CommonCodeStyleSettings.DO_NOT_WRAP, CommonCodeStyleSettings.WRAP_AS_NEEDED,
            CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM | CommonCodeStyleSettings.WRAP_AS_NEEDED,
            CommonCodeStyleSettings.WRAP_ALWAYS};

    void showStandardOptions(String... optionNames);

    /**
     * @param options for an int field, the names shown (String[]) and the values they stand for (int[])
     */
    void showCustomOption(Class<? extends CustomCodeStyleSettings> settingsClass, String fieldName, String title,
                          String groupName, Object... options);
}
