/*
 * Registers the ODPS Java run configuration type with the IDE. It supplies one factory that builds
 * OdpsJavaRunConfiguration templates, along with a display name, description, icon and fixed id. A
 * static block hooks a help-URL handler into StudioHelpManagerImpl. The handler maps this type's
 * id, and in internal mode the remote-debug type's id, to help pages. getInstance looks up the
 * instance the platform registered rather than constructing one, and the producer passes that
 * instance to its base class.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.ide.debugger.OdpsRemoteDebugConfigurationType;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.intellij.execution.configuration.ConfigurationFactoryEx;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.ModuleBasedConfiguration;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class OdpsJavaConfigurationType implements ConfigurationType {

    /**
     * Read once, when the class is loaded; later changes to the internal setting do not reach the
     * help handler.
     */
    private static boolean internal = StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isInternal();
    private final ConfigurationFactory myFactory;

    static {
        // The handler is registered when this class is first initialised. It calls getInstance on
        // each request and returns null for any type id it does not handle.
        StudioHelpManagerImpl.addHelpUrlHandler(
            type -> {
                if (type.equals(getInstance().getId())) {
                    return StudioHelpManagerImpl.getHelpUrl(StudioHelpManagerImpl.HelpID.JAVA_RUN_CONFIG.getResourceId());
                }
                // The remote-debug help page is served only if the internal flag was true when the
                // class was loaded.
                if (internal && type.equals(OdpsRemoteDebugConfigurationType.getInstance().getId())) {
                    return StudioHelpManagerImpl.getHelpUrl(StudioHelpManagerImpl.HelpID.REMOTE_DEBUG_RUN_CONFIG.getResourceId());
                }
                return null;
            }
        );
    }

    OdpsJavaConfigurationType() {
        // The factory is created once per type instance, so every call to
        // getConfigurationFactories hands out the same factory.
        myFactory = new ConfigurationFactoryEx(this) {
            @Override
            public RunConfiguration createTemplateConfiguration(Project project) {
                // New templates take the type's display name as their name.
                return new OdpsJavaRunConfiguration(OdpsJavaConfigurationType.this.getDisplayName(), project, this);
            }

            @Override
            public void onNewConfigurationCreated(@NotNull RunConfiguration configuration) {
                ((ModuleBasedConfiguration)configuration).onNewConfigurationCreated();
            }
        };
    }

    @Override
    public String getDisplayName() {
        return IntelliJStudioBundle.get("projectWizard.javaProjectCategory.name");
    }

    @Override
    public String getConfigurationTypeDescription() {
        return StudioBundle.msg("java.projectWizard.desc");
    }

    @Override
    public Icon getIcon() {
        return Icons.ODPS13;
    }

    @Override
    public ConfigurationFactory[] getConfigurationFactories() {
        // Returns a new array on each call, holding the single factory.
        return new ConfigurationFactory[]{myFactory};
    }

    @NotNull
    @Override
    public String getId() {
        // Both saved run configurations and the help handler identify the type by this string.
        return "OdpsJavaConfigurationType";
    }

    public static OdpsJavaConfigurationType getInstance() {
        return ConfigurationTypeUtil.findConfigurationType(OdpsJavaConfigurationType.class);
    }
}
