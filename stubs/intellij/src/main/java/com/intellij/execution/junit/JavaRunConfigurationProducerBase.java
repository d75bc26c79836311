// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.junit.JavaRunConfigurationProducerBase (Java plug-in, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.junit;

import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ModuleBasedConfiguration;

/**
 * A producer of Java run configurations, which run in the module of the context.
 */
public abstract class JavaRunConfigurationProducerBase<T extends ModuleBasedConfiguration> extends RunConfigurationProducer<T> {
    protected JavaRunConfigurationProducerBase(ConfigurationType type) {
        super(type);
    }

    /** Sets the configuration's module to the context's, if it has one. */
    protected boolean setupConfigurationModule(ConfigurationContext context, T configuration) {
        if (context.getModule() != null) {
            configuration.setModule(context.getModule());
            return true;
        }
        return false;
    }
}
