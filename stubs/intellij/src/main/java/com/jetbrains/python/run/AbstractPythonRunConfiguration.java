// Stand-in for the Python plug-in (IntelliJ 183 era) class com.jetbrains.python.run.AbstractPythonRunConfiguration (absent from the Debian jars), with the members 025_studio calls.
package com.jetbrains.python.run;

import java.io.File;

import org.jdom.Element;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ModuleBasedConfiguration;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunConfigurationModule;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.python.sdk.PythonSdk;

/**
 * A Python run configuration: the interpreter (the path of a python program, python3 from the PATH when
 * none is set), its options and the working directory.
 */
public abstract class AbstractPythonRunConfiguration<T extends AbstractPythonRunConfiguration<T>>
        extends ModuleBasedConfiguration<RunConfigurationModule> implements AbstractPythonRunConfigurationParams {
    private String interpreterOptions = "";
    private String workingDirectory = "";
    private String sdkHome = "";

    public AbstractPythonRunConfiguration(Project project, ConfigurationFactory factory) {
        super("Python", new RunConfigurationModule(project), factory);
    }

    protected abstract SettingsEditor<? extends RunConfiguration> createConfigurationEditor();

    @Override
    public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        return createConfigurationEditor();
    }

    public PyCommonOptionsFormData getCommonOptionsFormData() {
        return this::getProject;
    }

    /** The interpreter: the one set, or python3 from the PATH. */
    public Sdk getSdk() {
        // The stub makes an interpreter from the path alone, with python3 from the PATH when none
        // is set; the Python plug-in instead looks the path up among the Python SDKs configured in
        // the IDE.
        return new PythonSdk(StringUtil.isEmptyOrSpaces(sdkHome) ? "python3" : sdkHome);
    }

    @Override
    public void checkConfiguration() throws RuntimeConfigurationException {
        if (!StringUtil.isEmptyOrSpaces(sdkHome) && !new File(sdkHome).isFile()) {
            throw new RuntimeConfigurationException("Please select a valid Python interpreter");
        }
    }

    @Override
    public String getInterpreterOptions() {
        return interpreterOptions;
    }

    @Override
    public void setInterpreterOptions(String interpreterOptions) {
        this.interpreterOptions = interpreterOptions;
    }

    @Override
    public String getWorkingDirectory() {
        return workingDirectory;
    }

    @Override
    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    @Override
    public String getSdkHome() {
        return sdkHome;
    }

    @Override
    public void setSdkHome(String sdkHome) {
        this.sdkHome = sdkHome;
    }

    public static void copyParams(AbstractPythonRunConfigurationParams source, AbstractPythonRunConfigurationParams target) {
        target.setInterpreterOptions(source.getInterpreterOptions());
        target.setWorkingDirectory(source.getWorkingDirectory());
        target.setSdkHome(source.getSdkHome());
    }

    @Override
    public void readExternal(Element element) {
        // Only these three fields are read and written, and the superclass's settings, such as the
        // module, are not; the plug-in's configuration stores more, for example environment
        // variables.
        interpreterOptions = StringUtil.notNullize(JDOMExternalizerUtil.readField(element, "INTERPRETER_OPTIONS"));
        workingDirectory = StringUtil.notNullize(JDOMExternalizerUtil.readField(element, "WORKING_DIRECTORY"));
        sdkHome = StringUtil.notNullize(JDOMExternalizerUtil.readField(element, "SDK_HOME"));
    }

    @Override
    public void writeExternal(Element element) {
        JDOMExternalizerUtil.writeField(element, "INTERPRETER_OPTIONS", interpreterOptions);
        JDOMExternalizerUtil.writeField(element, "WORKING_DIRECTORY", workingDirectory);
        JDOMExternalizerUtil.writeField(element, "SDK_HOME", sdkHome);
    }
}
