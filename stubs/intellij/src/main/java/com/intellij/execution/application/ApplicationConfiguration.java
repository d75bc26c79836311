// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.application.ApplicationConfiguration (Java plug-in, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.application;

import java.io.File;

import org.jdom.Element;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.JavaCommandLineState;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.JavaRunConfigurationModule;
import com.intellij.execution.configurations.ModuleBasedConfiguration;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

/**
 * The run configuration of a Java main class: its class, VM and program parameters, working
 * directory and the JRE it runs on.
 */
public class ApplicationConfiguration extends ModuleBasedConfiguration<JavaRunConfigurationModule> {
    public String MAIN_CLASS_NAME;
    public String VM_PARAMETERS;
    public String PROGRAM_PARAMETERS;
    public String WORKING_DIRECTORY;
    public boolean ALTERNATIVE_JRE_PATH_ENABLED;
    public String ALTERNATIVE_JRE_PATH;

    public ApplicationConfiguration(String name, Project project, ConfigurationFactory factory) {
        super(name, new JavaRunConfigurationModule(project, true), factory);
    }

    public String getRunClass() {
        return MAIN_CLASS_NAME;
    }

    public void setMainClassName(String qualifiedName) {
        MAIN_CLASS_NAME = qualifiedName;
    }

    /** Names the configuration after the short name of its class. */
    public void setGeneratedName() {
        if (MAIN_CLASS_NAME != null) {
            setName(StringUtil.getShortName(MAIN_CLASS_NAME));
        }
    }

    @Override
    public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
        return new ApplicationConfigurable(getProject());
    }

    @Override
    public void checkConfiguration() throws RuntimeConfigurationException {
        // Only an empty or blank class name fails in this stub; IntelliJ's check also requires the
        // class to be found in the chosen module and rejects an invalid alternative JRE path.
        getConfigurationModule().checkModuleAndClassName(MAIN_CLASS_NAME, "No main class specified");
    }

    @Override
    public RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException {
        return new JavaApplicationCommandLineState<>(this, environment);
    }

    @Override
    public void readExternal(Element element) {
        for (Element option : element.getChildren("option")) {
            String value = option.getAttributeValue("value");
            switch (option.getAttributeValue("name")) {
                case "MAIN_CLASS_NAME": MAIN_CLASS_NAME = value; break;
                case "VM_PARAMETERS": VM_PARAMETERS = value; break;
                case "PROGRAM_PARAMETERS": PROGRAM_PARAMETERS = value; break;
                case "WORKING_DIRECTORY": WORKING_DIRECTORY = value; break;
                case "ALTERNATIVE_JRE_PATH_ENABLED": ALTERNATIVE_JRE_PATH_ENABLED = Boolean.parseBoolean(value); break;
                case "ALTERNATIVE_JRE_PATH": ALTERNATIVE_JRE_PATH = value; break;
                default: break;
            }
        }
    }

    @Override
    public void writeExternal(Element element) {
        writeOption(element, "MAIN_CLASS_NAME", MAIN_CLASS_NAME);
        writeOption(element, "VM_PARAMETERS", VM_PARAMETERS);
        writeOption(element, "PROGRAM_PARAMETERS", PROGRAM_PARAMETERS);
        writeOption(element, "WORKING_DIRECTORY", WORKING_DIRECTORY);
        writeOption(element, "ALTERNATIVE_JRE_PATH_ENABLED", String.valueOf(ALTERNATIVE_JRE_PATH_ENABLED));
        writeOption(element, "ALTERNATIVE_JRE_PATH", ALTERNATIVE_JRE_PATH);
    }

    private static void writeOption(Element element, String name, String value) {
        if (value != null) {
            element.addContent(new Element("option").setAttribute("name", name).setAttribute("value", value));
        }
    }

    /**
     * Runs the configuration's class in a new JVM: the JRE chosen (or the host's), the class path of the
     * host (a configuration has no module build of its own here), the configuration's parameters.
     */
    public static class JavaApplicationCommandLineState<T extends ApplicationConfiguration> extends JavaCommandLineState {
        protected final T myConfiguration;

        public JavaApplicationCommandLineState(T configuration, ExecutionEnvironment environment) {
            super(environment);
            myConfiguration = configuration;
        }

        @Override
        protected JavaParameters createJavaParameters() throws ExecutionException {
            JavaParameters params = new JavaParameters();
            if (myConfiguration.ALTERNATIVE_JRE_PATH_ENABLED && !StringUtil.isEmptyOrSpaces(myConfiguration.ALTERNATIVE_JRE_PATH)) {
                params.setJdkHome(myConfiguration.ALTERNATIVE_JRE_PATH);
            }
            // The class path here is the running JVM's java.class.path, unlike IntelliJ, which
            // builds it from the module's output folders and libraries.
            for (String entry : StringUtil.split(System.getProperty("java.class.path"), File.pathSeparator)) {
                params.getClassPath().add(new File(entry).getAbsolutePath());
            }
            params.setMainClass(myConfiguration.MAIN_CLASS_NAME);
            if (myConfiguration.VM_PARAMETERS != null) {
                params.getVMParametersList().addParametersString(myConfiguration.VM_PARAMETERS);
            }
            if (myConfiguration.PROGRAM_PARAMETERS != null) {
                params.getProgramParametersList().addParametersString(myConfiguration.PROGRAM_PARAMETERS);
            }
            String directory = myConfiguration.WORKING_DIRECTORY;
            params.setWorkingDirectory(StringUtil.isEmptyOrSpaces(directory) ? myConfiguration.getProject().getBasePath() : directory);
            return params;
        }
    }
}
