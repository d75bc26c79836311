// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.JavaParameters (Java plug-in, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import java.io.File;

import com.intellij.util.PathsList;

/**
 * What a JVM is started with: the java program of a JDK home, class path, VM and program
 * parameters, main class and working directory.
 */
public class JavaParameters {
    /**
     * The platform fails when no JDK is set; this stub defaults to the running JVM's java.home.
     */
    private String jdkHome = System.getProperty("java.home");
    private final PathsList classPath = new PathsList();
    private final ParametersList vmParameters = new ParametersList();
    private final ParametersList programParameters = new ParametersList();
    private String mainClass;
    private String workingDirectory;

    public String getJdkHome() {
        return jdkHome;
    }

    public void setJdkHome(String jdkHome) {
        this.jdkHome = jdkHome;
    }

    public PathsList getClassPath() {
        return classPath;
    }

    public ParametersList getVMParametersList() {
        return vmParameters;
    }

    public ParametersList getProgramParametersList() {
        return programParameters;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /** The command line: java, VM parameters, class path, main class, program parameters. */
    public GeneralCommandLine toCommandLine() {
        GeneralCommandLine commandLine = new GeneralCommandLine();
        commandLine.withExePath(jdkHome + File.separator + "bin" + File.separator + "java");
        commandLine.addParameters(vmParameters.getArray());
        if (!classPath.isEmpty()) {
            commandLine.addParameters("-classpath", classPath.getPathsString());
        }
        commandLine.addParameter(mainClass);
        commandLine.addParameters(programParameters.getArray());
        if (workingDirectory != null) {
            commandLine.withWorkDirectory(workingDirectory);
        }
        return commandLine;
    }
}
