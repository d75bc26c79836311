// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.run.PythonRunConfiguration (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.run;

import org.jdom.Element;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.text.StringUtil;

/** The run configuration of a Python script and its parameters. */
public abstract class PythonRunConfiguration extends AbstractPythonRunConfiguration<PythonRunConfiguration>
        implements PythonRunConfigurationParams {
    private String scriptName = "";
    private String scriptParameters = "";
    private boolean showCommandLineAfterwards;
    private boolean multiprocessMode = true;
    private boolean emulateTerminal;

    protected PythonRunConfiguration(Project project, ConfigurationFactory factory) {
        super(project, factory);
    }

    @Override
    public RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException {
        return new PythonCommandLineState(this, environment);
    }

    @Override
    public void checkConfiguration() throws RuntimeConfigurationException {
        super.checkConfiguration();
        if (StringUtil.isEmptyOrSpaces(scriptName)) {
            throw new RuntimeConfigurationException("Please provide a script name");
        }
    }

    @Override
    public AbstractPythonRunConfigurationParams getBaseParams() {
        return this;
    }

    @Override
    public String getScriptName() {
        return scriptName;
    }

    @Override
    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    @Override
    public String getScriptParameters() {
        return scriptParameters;
    }

    @Override
    public void setScriptParameters(String scriptParameters) {
        this.scriptParameters = scriptParameters;
    }

    @Override
    public boolean showCommandLineAfterwards() {
        return showCommandLineAfterwards;
    }

    @Override
    public void setShowCommandLineAfterwards(boolean showCommandLineAfterwards) {
        this.showCommandLineAfterwards = showCommandLineAfterwards;
    }

    @Override
    public boolean isMultiprocessMode() {
        return multiprocessMode;
    }

    @Override
    public void setMultiprocessMode(boolean multiprocess) {
        this.multiprocessMode = multiprocess;
    }

    @Override
    public boolean emulateTerminal() {
        return emulateTerminal;
    }

    @Override
    public void setEmulateTerminal(boolean emulate) {
        this.emulateTerminal = emulate;
    }

    /**
     * Only the script name and parameters are read and written in this stub; the plug-in's
     * configuration also stores flags such as showing the command line afterwards and terminal
     * emulation, which here keep their defaults after a reload.
     */
    @Override
    public void readExternal(Element element) {
        super.readExternal(element);
        scriptName = StringUtil.notNullize(JDOMExternalizerUtil.readField(element, "SCRIPT_NAME"));
        scriptParameters = StringUtil.notNullize(JDOMExternalizerUtil.readField(element, "PARAMETERS"));
    }

    @Override
    public void writeExternal(Element element) {
        super.writeExternal(element);
        JDOMExternalizerUtil.writeField(element, "SCRIPT_NAME", scriptName);
        JDOMExternalizerUtil.writeField(element, "PARAMETERS", scriptParameters);
    }
}
