/*
 * Registers the ODPS SQL run configuration type with the IDE and supplies its one factory, which
 * creates OdpsRunConfiguration templates. Every instance returns the same static factory from
 * getFactory and getConfigurationFactories.
 */
package com.aliyun.odps.studio.intellij.script;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class OdpsRunConfigurationType implements ConfigurationType {

    /**
     * Shared by all instances. It is built around a separate new instance of this type rather than
     * the one the IDE registers.
     */
    private static final ConfigurationFactory theFactory
            = new ConfigurationFactory(new OdpsRunConfigurationType()) {
        @Override
        public RunConfiguration createTemplateConfiguration(Project project) {
            // Templates start with an empty name.
            return new OdpsRunConfiguration(project, this, "");
        }
    };

    @Override
    public ConfigurationFactory getFactory() {
        return theFactory;
    }

    @Override
    public String getDisplayName() {
        return StudioBundle.msg("odps.sql.runConfiguration.displayName");
    }

    @Override
    public String getConfigurationTypeDescription() {
        return StudioBundle.msg("odps.sql.runConfiguration.description");
    }

    @Override
    public Icon getIcon() {
        return Icons.ODPS13;
    }

    @NotNull
    @Override
    public String getId() {
        // Fixed id under which the IDE identifies this configuration type.
        return "OdpsQLRunnerConfigurationType";
    }

    @Override
    public ConfigurationFactory[] getConfigurationFactories() {
        return new ConfigurationFactory[]{theFactory};
    }

    public static OdpsRunConfigurationType getInstance() {
        // Looks up the instance the IDE registered, which is not the object used to build
        // theFactory.
        return ConfigurationTypeUtil.findConfigurationType(OdpsRunConfigurationType.class);
    }
}
