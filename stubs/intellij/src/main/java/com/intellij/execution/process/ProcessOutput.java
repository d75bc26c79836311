// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.process.ProcessOutput (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.process;

/**
 * What a finished process wrote and its exit code.
 */
public class ProcessOutput {
    private final String stdout;
    private final String stderr;
    private final int exitCode;

    public ProcessOutput(String stdout, String stderr, int exitCode) {
        this.stdout = stdout;
        this.stderr = stderr;
        this.exitCode = exitCode;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }

    public int getExitCode() {
        return exitCode;
    }
}
