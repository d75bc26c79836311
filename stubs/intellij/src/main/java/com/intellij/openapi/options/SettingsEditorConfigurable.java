// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.options.SettingsEditorConfigurable (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.options;

import javax.swing.JComponent;

/**
 * A settings page over a settings editor: it shows the settings and applies the page to them.
 */
public abstract class SettingsEditorConfigurable<Settings> implements Configurable {
    private final SettingsEditor<Settings> editor;
    private final Settings settings;
    private JComponent component;

    public SettingsEditorConfigurable(SettingsEditor<Settings> editor, Settings settings) {
        this.editor = editor;
        this.settings = settings;
    }

    @Override
    public JComponent createComponent() {
        component = editor.getComponent();
        return component;
    }

    /** A page that was opened counts as changed, so apply writes it back. */
    @Override
    public boolean isModified() {
        return component != null;
    }

    @Override
    public void apply() throws ConfigurationException {
        editor.applyTo(settings);
    }

    @Override
    public void reset() {
        editor.resetFrom(settings);
    }

    @Override
    public void disposeUIResources() {
        editor.dispose();
        component = null;
    }

    public SettingsEditor<Settings> getEditor() {
        return editor;
    }
}
