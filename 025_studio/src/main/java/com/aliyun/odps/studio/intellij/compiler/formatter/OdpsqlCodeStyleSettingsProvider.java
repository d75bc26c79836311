/*
 * Hooks ODPS SQL into the code style settings. createCustomSettings supplies the
 * OdpsqlCodeStyleSettings object whose fields the panels edit by name. createSettingsPage returns
 * a configurable, titled with the language display name, that builds an
 * OdpsqlCodeStyleSettingsPanel.
 */
package com.aliyun.odps.studio.intellij.compiler.formatter;

import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQL;
import com.intellij.application.options.CodeStyleAbstractConfigurable;
import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.lang.Language;
import com.intellij.openapi.options.Configurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OdpsqlCodeStyleSettingsProvider extends CodeStyleSettingsProvider {
    @Nullable
    @Override
    public CustomCodeStyleSettings createCustomSettings(CodeStyleSettings settings) {
        return new OdpsqlCodeStyleSettings(settings);
    }

    @NotNull
    @Override
    public Configurable createSettingsPage(CodeStyleSettings settings, CodeStyleSettings originalSettings) {
        return new CodeStyleAbstractConfigurable(settings, originalSettings, OdpsQL.LANGUAGE.getDisplayName()) {
            @Override
            protected CodeStyleAbstractPanel createPanel(CodeStyleSettings settings) {
                // getCurrentSettings() is passed as the current state and settings as the copy the
                // page edits; the panel forwards both to its tabbed superclass.
                return new OdpsqlCodeStyleSettingsPanel(getCurrentSettings(), settings);
            }

            @Nullable
            @Override
            public String getHelpTopic() {
                // No help topic is offered for this page.
                return null;
            }
        };
    }

    @Nullable
    @Override
    public Language getLanguage() {
        // Ties these custom settings to the ODPS SQL language.
        return OdpsQL.LANGUAGE;
    }
}
