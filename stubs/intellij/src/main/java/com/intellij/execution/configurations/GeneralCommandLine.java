// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.GeneralCommandLine (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A program with its parameters, working folder and extra environment, started as a process.
 */
public class GeneralCommandLine {
    private String exePath;
    private final List<String> parameters = new ArrayList<>();
    private final ParametersList parametersList = new ParametersList();
    private final Map<String, String> environment = new LinkedHashMap<>();
    private File workDirectory;
    private Charset charset = Charset.defaultCharset();

    public GeneralCommandLine(String... command) {
        this(Arrays.asList(command));
    }

    public GeneralCommandLine(List<String> command) {
        if (!command.isEmpty()) {
            exePath = command.get(0);
            parameters.addAll(command.subList(1, command.size()));
        }
    }

    public GeneralCommandLine withExePath(String exePath) {
        this.exePath = exePath;
        return this;
    }

    public String getExePath() {
        return exePath;
    }

    public void addParameter(String parameter) {
        parameters.add(parameter);
    }

    public void addParameters(String... parameters) {
        this.parameters.addAll(Arrays.asList(parameters));
    }

    /** The parameter list (with its groups) that follows the parameters added one by one. */
    public ParametersList getParametersList() {
        return parametersList;
    }

    public void setWorkDirectory(String path) {
        withWorkDirectory(path);
    }

    /**
     * This stub returns only the parameters added one by one; in IntelliJ, getParameters and
     * getParametersList share one list.
     */
    public List<String> getParameters() {
        return parameters;
    }

    public GeneralCommandLine withWorkDirectory(String path) {
        workDirectory = path == null ? null : new File(path);
        return this;
    }

    public GeneralCommandLine withWorkDirectory(File directory) {
        workDirectory = directory;
        return this;
    }

    public File getWorkDirectory() {
        return workDirectory;
    }

    public GeneralCommandLine withEnvironment(String key, String value) {
        environment.put(key, value);
        return this;
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }

    public Charset getCharset() {
        return charset;
    }

    public GeneralCommandLine withCharset(Charset charset) {
        this.charset = charset;
        return this;
    }

    public List<String> getCommandLineList() {
        List<String> command = new ArrayList<>();
        command.add(exePath);
        command.addAll(parameters);
        command.addAll(parametersList.getList());
        return command;
    }

    public String getCommandLineString() {
        return String.join(" ", getCommandLineList());
    }

    /**
     * This stub does not check that the work directory exists before starting; IntelliJ throws an
     * ExecutionException first when it is missing.
     */
    public Process createProcess() throws ExecutionException {
        ProcessBuilder builder = new ProcessBuilder(getCommandLineList());
        if (workDirectory != null) {
            builder.directory(workDirectory);
        }
        builder.environment().putAll(environment);
        try {
            return builder.start();
        } catch (IOException e) {
            throw new ExecutionException(e.getMessage(), e);
        }
    }
}
