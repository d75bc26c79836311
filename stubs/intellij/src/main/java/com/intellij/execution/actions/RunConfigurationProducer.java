// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.actions.RunConfigurationProducer (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.actions;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;

/**
 * Makes a run configuration of its type from the place a run is asked for.
 */
public abstract class RunConfigurationProducer<T extends RunConfiguration> {
    private final ConfigurationFactory factory;

    protected RunConfigurationProducer(ConfigurationType type) {
        factory = type.getConfigurationFactories()[0];
    }

    public ConfigurationFactory getConfigurationFactory() {
        return factory;
    }

    protected abstract boolean setupConfigurationFromContext(T configuration, ConfigurationContext context,
                                                             Ref<PsiElement> sourceElement);

    public abstract boolean isConfigurationFromContext(T configuration, ConfigurationContext context);

    /** A new configuration from the factory's template, set up from the context; null if it does not fit. */
    @SuppressWarnings("unchecked")
    public T createConfigurationFromContext(ConfigurationContext context) {
        // The platform returns a ConfigurationFromContext here; this stub returns the bare
        // configuration, or null.
        T configuration = (T) factory.createConfiguration(factory.getName(),
                factory.createTemplateConfiguration(context.getProject()));
        Ref<PsiElement> element = new Ref<>(context.getLocation() == null ? null : context.getLocation().getPsiElement());
        return setupConfigurationFromContext(configuration, context, element) ? configuration : null;
    }
}
