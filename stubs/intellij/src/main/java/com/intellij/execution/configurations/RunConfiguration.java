// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.RunConfiguration (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import org.jdom.Element;

/**
 * A named, stored run configuration of a project.
 */
public interface RunConfiguration extends RunProfile, Cloneable {
    ConfigurationFactory getFactory();

    default ConfigurationType getType() {
        return getFactory().getType();
    }

    Project getProject();

    void setName(String name);

    SettingsEditor<? extends RunConfiguration> getConfigurationEditor();

    default void checkConfiguration() throws RuntimeConfigurationException {
    }

    default void readExternal(Element element) {
    }

    default void writeExternal(Element element) {
    }

    RunConfiguration clone();
}
