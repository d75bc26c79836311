// Stand-in for the IntelliJ Platform 183 class com.intellij.execution.process.ProcessTerminatedListener (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.execution.process;

/**
 * Prints the exit code of a process once it ends.
 */
public class ProcessTerminatedListener extends ProcessAdapter {
    public static void attach(ProcessHandler handler) {
        handler.addProcessListener(new ProcessTerminatedListener());
    }

    @Override
    public void processTerminated(ProcessEvent event) {
        event.getProcessHandler().notifyTextAvailable("\nProcess finished with exit code " + event.getExitCode() + "\n",
                ProcessOutputTypes.SYSTEM);
    }
}
