/*
 * Creates and launches remote debug run configurations for a job instance vertex.
 * findOrCreateRunConfiguration removes any configuration for the same vertex log id. It then
 * creates a new configuration that carries the instance and vertex, attaches to localhost over a
 * socket, and becomes the selected configuration. start runs the given settings with the debug
 * executor. clearOutOfDateOdpsRemoteRunConfigurations drops configurations whose parameters,
 * vertex or instance are missing.
 */
package com.aliyun.odps.studio.intellij.ide.debugger;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.debugger.OdpsRemoteDebugParameters;
import com.aliyun.odps.studio.debugger.VertexInfo;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.RunManagerEx;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.openapi.project.Project;

public class OdpsRemoteManager {
    /**
     * The class holds only static helpers, and this private constructor blocks instantiation.
     */
    private OdpsRemoteManager() {
    }

    public static RunnerAndConfigurationSettings findOrCreateRunConfiguration(Project project,
                                                                              Instance instance,
                                                                              VertexInfo vertexInfo) {
        RunManagerEx manager = RunManagerEx.getInstanceEx(project);

        // A new type object is built here only to obtain its factory.
        ConfigurationFactory factory = new OdpsRemoteDebugConfigurationType().getFactory();
        for (RunnerAndConfigurationSettings settings : manager.getAllSettings()) {
            if (settings.getConfiguration() instanceof OdpsRemoteConfiguration) {
                OdpsRemoteConfiguration remote = ((OdpsRemoteConfiguration) settings.getConfiguration());
                // Matching is by vertex log id only, so an earlier configuration for the same
                // vertex is replaced, not reused. Configurations without parameters are left for
                // the cleanup method.
                if (remote.getParameters() != null && remote.getParameters().vertexInfo.logId.equals(vertexInfo.logId)) {
                    // remove outdated remote Debug Configuration
                    manager.removeConfiguration(settings);
                }
            }
        }
        // The name combines the instance id with the first six characters of the log id, so the
        // log id needs at least six characters.
        RunnerAndConfigurationSettings configurationSettings =
                manager.createRunConfiguration(String.format(StudioBundle.msg("odps.debugger.runConfiguration.name"),
                                                             instance.getId(), vertexInfo.logId.substring(0, 6)), factory);
        OdpsRemoteConfiguration config = (OdpsRemoteConfiguration) configurationSettings.getConfiguration();
        config.setParameters(new OdpsRemoteDebugParameters(instance, vertexInfo));

        // Attach (client) mode to localhost over a socket: the IDE connects to the local debug
        // client, whose port getState fills in at launch.
        config.SERVER_MODE = false;
        config.HOST = OdpsRemoteConfigurable.LOCALHOST;
        config.USE_SOCKET_TRANSPORT = true;

        // Singleton blocks two runs of this configuration at once. Edit-before-run shows the
        // settings editor before launch, so the port range can be checked.
        configurationSettings.setSingleton(true);
        configurationSettings.setEditBeforeRun(true);
        // Registered with the run manager and selected as the current configuration.
        manager.addConfiguration(configurationSettings, false);
        manager.setSelectedConfiguration(configurationSettings);

        return configurationSettings;
    }

    public static void start(Project project, RunnerAndConfigurationSettings configurationSettings) {
        // createOrNull returns null when no runner can debug these settings, and in that case
        // nothing starts.
        ExecutionEnvironmentBuilder builder = ExecutionEnvironmentBuilder.createOrNull(new DefaultDebugExecutor(), configurationSettings);
        if (null != builder) {
            ExecutionEnvironment ee = builder.build();
            ExecutionManager.getInstance(project).restartRunProfile(ee);
        }
    }

    public static void clearOutOfDateOdpsRemoteRunConfigurations(Project project) {
        RunManagerEx manager = RunManagerEx.getInstanceEx(project);
        for (RunnerAndConfigurationSettings settings : manager.getAllSettings()) {
            if (settings.getConfiguration() instanceof OdpsRemoteConfiguration) {
                OdpsRemoteConfiguration remote = ((OdpsRemoteConfiguration) settings.getConfiguration());
                // Configurations missing any of these are removed, because launching and editing
                // read the instance and the vertex from the parameters.
                if (remote.getParameters() == null
                        || remote.getParameters().vertexInfo == null
                        || remote.getParameters().instance == null) {
                    // remove outdated remote Debug Configuration
                    manager.removeConfiguration(settings);
                }
            }
        }

    }
}
