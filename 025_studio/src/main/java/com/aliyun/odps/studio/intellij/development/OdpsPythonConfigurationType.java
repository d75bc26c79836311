/*
 * Registers the ODPS Python run-configuration type, whose single factory creates
 * OdpsPythonRunConfiguration templates. The static block adds two handlers to Studio when the
 * class loads. The first maps a real project file that OdpsDevUtil recognises as a PyODPS class to
 * the PYODPS DataWorks node type. The second returns the Python run-configuration help page when
 * asked for this type's id.
 */
package com.aliyun.odps.studio.intellij.development;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.integration.base.sync.DataWorksUploadAction;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.intellij.execution.configuration.ConfigurationFactoryEx;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.ModuleBasedConfiguration;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;

import icons.PythonIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class OdpsPythonConfigurationType implements ConfigurationType {
    /**
     * One factory instance is shared; getConfigurationFactories wraps it in a new array on each
     * call.
     */
    private final ConfigurationFactory myFactory = new ConfigurationFactoryEx(this) {
        public RunConfiguration createTemplateConfiguration(Project project) {
            return new OdpsPythonRunConfiguration(project, (ConfigurationFactory) this);
        }

        // Each new configuration gets its creation callback through a cast to
        // ModuleBasedConfiguration.
        public void onNewConfigurationCreated(@NotNull RunConfiguration configuration) {
            ((ModuleBasedConfiguration)configuration).onNewConfigurationCreated();
        }
    };

    static {
        // 一键上传 至 DataWorks
        DataWorksUploadAction.addFileTypeHandler((project, virtualFile) -> {
            // In-memory light files and ODPS script files are rejected before the PyODPS check;
            // returning null means this handler claims no node type.
            if (!isVirtualWithAttribute(virtualFile)) {
                return null;
            }

            if (OdpsDevUtil.isPyOdpsClass(project, virtualFile)) {
                return NodeType.PYODPS;
            }

            return null;
        });

        // helper 帮助文档
        StudioHelpManagerImpl.addHelpUrlHandler(type -> {
            // getInstance is resolved each time the handler runs, not when it is registered; any
            // other type id gets null.
            if (type.equals(getInstance().getId())) {
                return StudioHelpManagerImpl.getHelpUrl(
                        StudioHelpManagerImpl.HelpID.PYTHON_RUN_CONFIG.getResourceId());
            }
            return null;
        });
    }

    /**
     * getInstance finds the registered instance by class rather than calling this constructor.
     */
    OdpsPythonConfigurationType() {

    }

    public String getDisplayName() {
        return StudioBundle.msg("python.projectWizard.name");
    }

    public String getConfigurationTypeDescription() {
        return StudioBundle.msg("python.projectWizard.desc");
    }

    public Icon getIcon() {
        return PythonIcons.Python.Python;
    }

    public ConfigurationFactory[] getConfigurationFactories() {
        return new ConfigurationFactory[] {myFactory};
    }

    @NotNull
    @NonNls
    public String getId() {
        // The help handler compares against this id, so changing it changes which requests get the
        // Python help page.
        return "OdpsPythonConfigurationType";
    }

    public static OdpsPythonConfigurationType getInstance() {
        return ConfigurationTypeUtil.findConfigurationType(OdpsPythonConfigurationType.class);
    }

    private static boolean isVirtualWithAttribute(VirtualFile virtualFile) {
        return virtualFile != null
                && !(virtualFile instanceof LightVirtualFile)
                && !(virtualFile instanceof OdpsScriptVirtualFile);
    }
}
