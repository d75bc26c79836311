// Stand-in for the IntelliJ Platform 183 class com.intellij.ide.util.projectWizard.ModuleWizardStep (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ide.util.projectWizard;

import javax.swing.JComponent;

import com.intellij.openapi.options.ConfigurationException;

/**
 * A page of the new-module wizard: its component, checked before the wizard moves on, and its
 * input put into the model.
 */
public abstract class ModuleWizardStep {
    public abstract JComponent getComponent();

    public abstract void updateDataModel();

    public boolean validate() throws ConfigurationException {
        return true;
    }
}
