// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.options.UnnamedConfigurable (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.options;

import javax.swing.JComponent;

/**
 * A settings form: its component, whether it differs from the settings, apply and reset.
 */
public interface UnnamedConfigurable {
    JComponent createComponent();

    boolean isModified();

    void apply() throws ConfigurationException;

    default void reset() {
    }

    default void disposeUIResources() {
    }
}
