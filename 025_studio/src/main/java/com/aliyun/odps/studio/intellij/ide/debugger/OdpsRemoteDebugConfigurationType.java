/*
 * Registers the remote debug run configuration type with the IDE. A single factory creates
 * OdpsRemoteConfiguration templates, which have no debug parameters, and getInstance looks up the
 * instance registered with the platform.
 */
package com.aliyun.odps.studio.intellij.ide.debugger;

import com.aliyun.odps.studio.intellij.ide.Icons;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class OdpsRemoteDebugConfigurationType implements ConfigurationType {

    /**
     * The same factory backs both getFactory and getConfigurationFactories.
     */
    private final ConfigurationFactory myFactory = new ConfigurationFactory(this) {
        @Override
        @NotNull
        public RunConfiguration createTemplateConfiguration(Project project) {
            return new OdpsRemoteConfiguration(project, this);
        }
    };

    @Override
    public String getDisplayName() {
        return "MaxCompute Remote Debug";
    }

    @Override
    public String getConfigurationTypeDescription() {
        return "MaxCompute Remote Debug";
    }

    @Override
    public Icon getIcon() {
        return Icons.ODPS13;
    }

    @NotNull
    public ConfigurationFactory getFactory() {
        return myFactory;
    }

    @Override
    @NotNull
    public String getId() {
        return "OdpsRemoteDebugConfigurationType";
    }

    @Override
    public ConfigurationFactory[] getConfigurationFactories() {
        return new ConfigurationFactory[]{myFactory};
    }

    /**
     * Returns the instance registered with the platform, whereas OdpsRemoteManager builds a new
     * type object just to reach a factory.
     */
    public static OdpsRemoteDebugConfigurationType getInstance() {
        return ConfigurationTypeUtil.findConfigurationType(OdpsRemoteDebugConfigurationType.class);
    }
}
