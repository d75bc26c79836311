// Stand-in for the IntelliJ Platform 183 class com.intellij.application.options.CodeStyleAbstractPanel (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.application.options;

import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import javax.swing.JComponent;

/**
 * A panel (or tab) of a code style settings page: it shows the settings it edits and writes them back.
 */
public abstract class CodeStyleAbstractPanel {
    private final Language defaultLanguage;
    private final CodeStyleSettings currentSettings;
    private final CodeStyleSettings settings;

    protected CodeStyleAbstractPanel(CodeStyleSettings settings) {
        this(null, null, settings);
    }

    protected CodeStyleAbstractPanel(Language defaultLanguage, CodeStyleSettings currentSettings,
                                     CodeStyleSettings settings) {
        this.defaultLanguage = defaultLanguage;
        this.currentSettings = currentSettings;
        this.settings = settings;
    }

    public abstract JComponent getPanel();

    public abstract void apply(CodeStyleSettings settings);

    public abstract boolean isModified(CodeStyleSettings settings);

    public abstract void reset(CodeStyleSettings settings);

    protected abstract String getPreviewText();

    protected String getTabTitle() {
        return "Other";
    }

    public Language getDefaultLanguage() {
        return defaultLanguage;
    }

    protected CodeStyleSettings getSettings() {
        return settings;
    }

    protected CodeStyleSettings getCurrentSettings() {
        return currentSettings;
    }
}
