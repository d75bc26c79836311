// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.run.PythonCommandLineState (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.util.text.StringUtil;

/**
 * Runs the configuration's interpreter: its options (group "Exe Options"), then the script and its
 * parameters (group "Script"), in the working directory.
 */
public class PythonCommandLineState extends CommandLineState {
    private final AbstractPythonRunConfiguration<?> config;

    public PythonCommandLineState(AbstractPythonRunConfiguration<?> runConfiguration, ExecutionEnvironment env) {
        super(env);
        config = runConfiguration;
    }

    @Override
    protected ProcessHandler startProcess() throws ExecutionException {
        GeneralCommandLine commandLine = new GeneralCommandLine().withExePath(config.getSdk().getHomePath());
        ParametersList parameters = commandLine.getParametersList();
        // Only the two groups this stub fills are created, and no environment is set; the
        // plug-in's state also adds groups such as one for the debugger and sets Python variables
        // like PYTHONPATH.
        parameters.addParamsGroup("Exe Options");
        parameters.addParamsGroup("Script");
        buildCommandLineParameters(commandLine);
        return doCreateProcess(commandLine);
    }

    protected void buildCommandLineParameters(GeneralCommandLine commandLine) {
        ParametersList parameters = commandLine.getParametersList();
        parameters.getParamsGroup("Exe Options").addParametersString(config.getInterpreterOptions());
        if (config instanceof PythonRunConfigurationParams) {
            PythonRunConfigurationParams script = (PythonRunConfigurationParams) config;
            parameters.getParamsGroup("Script").addParameter(script.getScriptName());
            parameters.getParamsGroup("Script").addParametersString(script.getScriptParameters());
        }
        if (!StringUtil.isEmptyOrSpaces(config.getWorkingDirectory())) {
            commandLine.setWorkDirectory(config.getWorkingDirectory());
        }
    }

    protected ProcessHandler doCreateProcess(GeneralCommandLine commandLine) throws ExecutionException {
        return new OSProcessHandler(commandLine);
    }
}
