// Stand-in for the IntelliJ Platform 183 class com.intellij.application.options.CodeStyleAbstractConfigurable (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.application.options;

import com.intellij.openapi.options.Configurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import javax.swing.JComponent;

/**
 * A code style settings page: its panel edits the settings given and applies to them.
 */
public abstract class CodeStyleAbstractConfigurable implements Configurable {
    private final CodeStyleSettings settings;
    private final CodeStyleSettings originalSettings;
    private final String displayName;
    private CodeStyleAbstractPanel panel;

    public CodeStyleAbstractConfigurable(CodeStyleSettings settings, CodeStyleSettings originalSettings,
                                         String displayName) {
        this.settings = settings;
        this.originalSettings = originalSettings;
        this.displayName = displayName;
    }

    protected abstract CodeStyleAbstractPanel createPanel(CodeStyleSettings settings);

    protected CodeStyleSettings getCurrentSettings() {
        return originalSettings;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public JComponent createComponent() {
        panel = createPanel(settings);
        JComponent component = panel.getPanel();
        panel.reset(settings);
        return component;
    }

    @Override
    public boolean isModified() {
        return panel != null && panel.isModified(settings);
    }

    @Override
    public void apply() {
        if (panel != null) {
            panel.apply(settings);
        }
    }

    @Override
    public void reset() {
        if (panel != null) {
            panel.reset(settings);
        }
    }

    @Override
    public void disposeUIResources() {
        // Here the panel is only dropped, while IntelliJ's class first disposes it through
        // Disposer and then drops it.
        panel = null;
    }
}
