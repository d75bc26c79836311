// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.options.SettingsEditor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.options;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

/**
 * A form editing settings of type Settings: reset fills the form from them, apply writes the form to them.
 */
public abstract class SettingsEditor<Settings> implements Disposable {
    private JComponent component;

    protected abstract void resetEditorFrom(Settings s);

    protected abstract void applyEditorTo(Settings s) throws ConfigurationException;

    protected abstract JComponent createEditor();

    protected void disposeEditor() {
    }

    public final JComponent getComponent() {
        if (component == null) {
            component = createEditor();
        }
        return component;
    }

    public final void resetFrom(Settings s) {
        getComponent();
        resetEditorFrom(s);
    }

    public final void applyTo(Settings s) throws ConfigurationException {
        getComponent();
        applyEditorTo(s);
    }

    @Override
    public final void dispose() {
        disposeEditor();
    }
}
