// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.process.OSProcessHandler (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

/**
 * The handler of a process started from a command line.
 */
public class OSProcessHandler extends BaseOSProcessHandler {
    public OSProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
        super(commandLine.createProcess(), commandLine.getCommandLineString(), commandLine.getCharset());
    }
}
