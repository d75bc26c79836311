// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.configurations.JavaCommandLineState (Java plug-in, absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;

/**
 * The state of a run that starts a JVM with the Java parameters it creates.
 */
public abstract class JavaCommandLineState extends CommandLineState {
    private JavaParameters parameters;

    protected JavaCommandLineState(ExecutionEnvironment environment) {
        super(environment);
    }

    protected abstract JavaParameters createJavaParameters() throws ExecutionException;

    public JavaParameters getJavaParameters() throws ExecutionException {
        if (parameters == null) {
            parameters = createJavaParameters();
        }
        return parameters;
    }

    @Override
    protected ProcessHandler startProcess() throws ExecutionException {
        return new OSProcessHandler(getJavaParameters().toCommandLine());
    }
}
