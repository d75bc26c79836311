/*
 * Starts a console process in a pseudo-terminal and wraps it for the terminal widget.
 * createProcess builds the command from the properties file with TerminalUtils, passes a copy of
 * the current environment and picks the start directory. createTtyConnector then wraps the running
 * process with UTF-8 and the tab name, and runningTargetName reports the same name.
 */
package com.aliyun.odps.studio.intellij.integration.terminal;

import com.aliyun.odps.studio.component.model.Nullable;
import com.aliyun.odps.studio.integration.terminal.OdpsPtyProcessTtyConnector;
import com.aliyun.odps.studio.integration.terminal.TerminalUtils;
import com.jediterm.terminal.TtyConnector;
import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Runs the console of a project (its command from the project's properties file) in a pseudo-terminal,
 * one session per tab of that name.
 */
public class OdpsTerminalRunner extends AbstractTerminalRunner<PtyProcess> {
    private final String tabName;
    private final File propFile;

    public OdpsTerminalRunner(String tabName, File propFile) {
        this.tabName = tabName;
        this.propFile = propFile;
    }

    /**
     * Starts the console in the directory given, or in the console's working folder.
     */
    @Override
    protected PtyProcess createProcess(@Nullable String directory) throws ExecutionException {
        List<String> command = TerminalUtils.getCommand(propFile);
        // A mutable copy, since the map returned by System.getenv() cannot be changed.
        Map<String, String> environment = new HashMap<>(System.getenv());
        try {
            return new PtyProcessBuilder(command.toArray(new String[0]))
                    .setEnvironment(environment)
                    .setDirectory(directory != null ? directory : TerminalUtils.getWorkingDir())
                    .start();
        } catch (IOException e) {
            // A failed start becomes an ExecutionException naming the command list, for example
            // "[cmd, arg]", with the IOException kept as the cause.
            throw new ExecutionException("Cannot start " + command, e);
        }
    }

    @Override
    protected TtyConnector createTtyConnector(PtyProcess process) {
        // The connector reads and writes the process streams as UTF-8 and carries the tab name.
        return new OdpsPtyProcessTtyConnector(process, StandardCharsets.UTF_8, tabName);
    }

    @Override
    public String runningTargetName() {
        return tabName;
    }
}
