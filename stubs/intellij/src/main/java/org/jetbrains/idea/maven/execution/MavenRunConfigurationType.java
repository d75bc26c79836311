// Stand-in for the Maven plug-in (IntelliJ 183 era) class org.jetbrains.idea.maven.execution.MavenRunConfigurationType (absent from the Debian jars), with the members 025_studio calls.
package org.jetbrains.idea.maven.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.idea.maven.project.MavenGeneralSettings;
import org.jetbrains.idea.maven.utils.MavenUtil;

import java.io.File;
import java.util.Map;

/**
 * Maven runs: a run of the goals in the pom's folder, by the mvn of the Maven home, shown in the
 * Run tool window.
 */
public class MavenRunConfigurationType {
    /** Runs Maven with the parameters and settings; the callback gets the run once its process started. */
    public static void runConfiguration(Project project, MavenRunnerParameters params, MavenGeneralSettings settings,
                                        MavenRunnerSettings runnerSettings, ProgramRunner.Callback callback) {
        MavenRunConfiguration configuration = new MavenRunConfiguration(project, params, settings, runnerSettings);
        ProgramRunner runner = ProgramRunner.findRunner(DefaultRunExecutor.EXECUTOR_ID, configuration);
        try {
            runner.execute(new ExecutionEnvironment(new DefaultRunExecutor(), runner, configuration, project), callback);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class MavenRunConfiguration extends RunConfigurationBase {
        private final MavenRunnerParameters params;
        private final MavenGeneralSettings settings;
        private final MavenRunnerSettings runnerSettings;

        MavenRunConfiguration(Project project, MavenRunnerParameters params, MavenGeneralSettings settings,
                              MavenRunnerSettings runnerSettings) {
            super(project, null, "mvn " + StringUtil.join(params.getGoals(), " "));
            this.params = params;
            this.settings = settings;
            this.runnerSettings = runnerSettings;
        }

        @Override
        public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
            // No settings editor is given in this stub, unlike the Maven plug-in, whose run
            // configuration returns an editor for its goals and settings.
            return null;
        }

        @Override
        public RunProfileState getState(Executor executor, ExecutionEnvironment environment) {
            return new CommandLineState(environment) {
                @Override
                protected ProcessHandler startProcess() throws ExecutionException {
                    File home = MavenUtil.resolveMavenHomeDirectory(settings.getMavenHome());
                    if (home == null) {
                        throw new ExecutionException("no Maven home: " + settings.getMavenHome());
                    }
                    // This stub starts the mvn script under the home's bin folder, while the Maven
                    // plug-in starts a Java process whose main class is Maven's classworlds
                    // launcher.
                    GeneralCommandLine commandLine = new GeneralCommandLine(
                            new File(home, "bin" + File.separator + "mvn").getPath());
                    for (String goal : params.getGoals()) {
                        commandLine.addParameter(goal);
                    }
                    if (!params.getProfiles().isEmpty()) {
                        commandLine.addParameter("-P" + StringUtil.join(params.getProfiles(), ","));
                    }
                    for (Map.Entry<String, String> property : runnerSettings.getMavenProperties().entrySet()) {
                        commandLine.addParameter("-D" + property.getKey() + "=" + property.getValue());
                    }
                    if (runnerSettings.isSkipTests()) {
                        commandLine.addParameter("-DskipTests=true");
                    }
                    commandLine.setWorkDirectory(params.getWorkingDirPath());
                    return new OSProcessHandler(commandLine);
                }
            };
        }
    }
}
