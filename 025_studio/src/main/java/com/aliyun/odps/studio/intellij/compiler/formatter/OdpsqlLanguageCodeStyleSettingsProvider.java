/*
 * Supplies the standard code style tabs for ODPS SQL. customizeSettings chooses which built-in
 * spacing and blank line options appear, and adds custom wrap options on OdpsqlCodeStyleSettings
 * under a "Wrap inside" heading. getCodeSample returns the FormatCalculator sample for the
 * spacing, blank lines, wrapping and indent tabs, and "" for any other settings type.
 * getDefaultCommonSettings gives the defaults: 2-column indent and tab size, no continuation
 * indent, spaces instead of tabs, and no space inside call parentheses.
 */
package com.aliyun.odps.studio.intellij.compiler.formatter;

import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQL;
import com.intellij.application.options.IndentOptionsEditor;
import com.intellij.application.options.SmartIndentOptionsEditor;
import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OdpsqlLanguageCodeStyleSettingsProvider extends LanguageCodeStyleSettingsProvider {
    /**
     * Group heading shared by every custom wrap option on the wrapping tab.
     */
    private final static String WARP_INSIDE = "Wrap inside";

    @NotNull
    @Override
    public Language getLanguage() {
        return OdpsQL.LANGUAGE;
    }

    /**
     * All four named tabs get the same sample text, so each preview shows the same query
     * reformatted under that tab's options.
     */
    @Override
    public String getCodeSample(@NotNull SettingsType settingsType) {
        if (settingsType == SettingsType.SPACING_SETTINGS) {
            return SPACING_SETTINGS_PREVIEW;
        } else if (settingsType == SettingsType.BLANK_LINES_SETTINGS) {
            return BLANK_LINES_SETTINGS_PREVIEW;
        } else if (settingsType == SettingsType.WRAPPING_AND_BRACES_SETTINGS) {
            return WRAP_SETTINGS_PREVIEW;
        } else if (settingsType == SettingsType.INDENT_SETTINGS) {
            return INDENT_SETTINGS_PREVIEW;
        }
        // Settings types other than the four handled above get an empty sample.
        return "";
    }

    @Override
    public void customizeSettings(@NotNull CodeStyleSettingsCustomizable consumer, @NotNull SettingsType settingsType) {
        if (settingsType == SettingsType.SPACING_SETTINGS) {
            // Only these five standard spacing options are listed; other standard spacing options
            // are hidden for this language.
            consumer.showStandardOptions("SPACE_BEFORE_METHOD_CALL_PARENTHESES", "SPACE_WITHIN_PARENTHESES",
                    "SPACE_WITHIN_METHOD_CALL_PARENTHESES", "SPACE_BEFORE_COMMA", "SPACE_AFTER_COMMA");
        } else if (settingsType == SettingsType.WRAPPING_AND_BRACES_SETTINGS) {
            // WRAP_OPTIONS and WRAP_VALUES give each option the standard wrap drop-down, whose
            // chosen value is stored in the named int field of OdpsqlCodeStyleSettings; the field
            // name string must match exactly.
            consumer.showCustomOption(OdpsqlCodeStyleSettings.class, "WRAP_INSIDE_CREATE_TABLE",
                    "Create table",
                    WARP_INSIDE,
                    CodeStyleSettingsCustomizable.WRAP_OPTIONS, CodeStyleSettingsCustomizable.WRAP_VALUES);
            consumer.showCustomOption(OdpsqlCodeStyleSettings.class, "WRAP_INSIDE_SELECT",
                    "Select clause",
                    WARP_INSIDE,
                    CodeStyleSettingsCustomizable.WRAP_OPTIONS, CodeStyleSettingsCustomizable.WRAP_VALUES);
            consumer.showCustomOption(OdpsqlCodeStyleSettings.class, "WRAP_INSIDE_FROM",
                    "From clause",
                    WARP_INSIDE,
                    CodeStyleSettingsCustomizable.WRAP_OPTIONS, CodeStyleSettingsCustomizable.WRAP_VALUES);
            consumer.showCustomOption(OdpsqlCodeStyleSettings.class, "WRAP_INSIDE_GROUP_BY",
                    "Group by clause",
                    WARP_INSIDE,
                    CodeStyleSettingsCustomizable.WRAP_OPTIONS, CodeStyleSettingsCustomizable.WRAP_VALUES);
            consumer.showCustomOption(OdpsqlCodeStyleSettings.class, "WRAP_INSIDE_WHERE",
                    "Where clause",
                    WARP_INSIDE,
                    CodeStyleSettingsCustomizable.WRAP_OPTIONS, CodeStyleSettingsCustomizable.WRAP_VALUES);
            consumer.showCustomOption(OdpsqlCodeStyleSettings.class, "WRAP_INSIDE_ORDER_BY",
                    "Order by clause",
                    WARP_INSIDE,
                    CodeStyleSettingsCustomizable.WRAP_OPTIONS, CodeStyleSettingsCustomizable.WRAP_VALUES);
            consumer.showCustomOption(OdpsqlCodeStyleSettings.class, "WRAP_INSIDE_SET",
                    "Set clause",
                    WARP_INSIDE,
                    CodeStyleSettingsCustomizable.WRAP_OPTIONS, CodeStyleSettingsCustomizable.WRAP_VALUES);
            consumer.showCustomOption(OdpsqlCodeStyleSettings.class, "WRAP_INSIDE_FUNCTION_CALL",
                    "Function call",
                    WARP_INSIDE,
                    CodeStyleSettingsCustomizable.WRAP_OPTIONS, CodeStyleSettingsCustomizable.WRAP_VALUES);
            consumer.showCustomOption(OdpsqlCodeStyleSettings.class, "WRAP_INSIDE_VALUES_EXPRESSION",
                    "Values expression",
                    WARP_INSIDE,
                    CodeStyleSettingsCustomizable.WRAP_OPTIONS, CodeStyleSettingsCustomizable.WRAP_VALUES);
            consumer.showCustomOption(OdpsqlCodeStyleSettings.class, "WRAP_INSIDE_LOGIC_EXPRESSION",
                    "Logic expression",
                    WARP_INSIDE,
                    CodeStyleSettingsCustomizable.WRAP_OPTIONS, CodeStyleSettingsCustomizable.WRAP_VALUES);
        } else if (settingsType == SettingsType.BLANK_LINES_SETTINGS) {
            // Keeping blank lines in code is the only blank line option shown.
            consumer.showStandardOptions("KEEP_BLANK_LINES_IN_CODE");
        }
    }

    @Nullable
    @Override
    public IndentOptionsEditor getIndentOptionsEditor() {
        // The smart indent editor supplies the controls on the indent tab.
        return new SmartIndentOptionsEditor();
    }

    @Override
    public CommonCodeStyleSettings getDefaultCommonSettings() {
        // Defaults used for ODPS SQL until the user changes them on the settings page.
        CommonCodeStyleSettings commonSettings = new CommonCodeStyleSettings(getLanguage());
        commonSettings.SPACE_WITHIN_METHOD_CALL_PARENTHESES = false;
        // initIndentOptions creates the indent options object that the next lines fill in, so it
        // must run before any indent field is set.
        CommonCodeStyleSettings.IndentOptions localIndentOptions = commonSettings.initIndentOptions();
        localIndentOptions.INDENT_SIZE = 2;
        localIndentOptions.TAB_SIZE = 2;
        // Continuation indent 0 means wrapped lines get no extra indent beyond what the blocks
        // assign.
        localIndentOptions.CONTINUATION_INDENT_SIZE = 0;
        localIndentOptions.USE_TAB_CHARACTER = false;
        return commonSettings;
    }

    /**
     * Each preview field is computed once when the class loads, by its own call to
     * FormatCalculator.getFormatSampleCode, and is then reused for every getCodeSample call.
     */
    private static String SPACING_SETTINGS_PREVIEW = FormatCalculator.getFormatSampleCode();

    private static String BLANK_LINES_SETTINGS_PREVIEW = FormatCalculator.getFormatSampleCode();

    private static String WRAP_SETTINGS_PREVIEW = FormatCalculator.getFormatSampleCode();

    private static String INDENT_SETTINGS_PREVIEW = FormatCalculator.getFormatSampleCode();
}
