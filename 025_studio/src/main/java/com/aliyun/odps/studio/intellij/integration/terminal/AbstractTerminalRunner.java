/*
 * Base for starting a process and showing it as a terminal session. Subclasses create the process
 * for a working directory and wrap it in a TtyConnector. openSessionInDirectory runs those steps
 * in order and starts the session on the given widget.
 */
package com.aliyun.odps.studio.intellij.integration.terminal;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.NotNull;
import com.aliyun.odps.studio.component.model.Nullable;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.ui.TerminalSession;
import com.jediterm.terminal.ui.TerminalWidget;

import java.util.concurrent.ExecutionException;

public abstract class AbstractTerminalRunner<T extends Process> {
  /**
   * Any exception from creating the process, the connector or the session is logged as a warning
   * and shown as an error dialog titled "Can't Open " plus runningTargetName(). Nothing is
   * rethrown, so callers cannot tell whether a session opened.
   */
  public void openSessionInDirectory(@NotNull TerminalWidget terminalWidget, @Nullable String directory) {
    try {
      T process = createProcess(directory);
      createAndStartSession(terminalWidget, createTtyConnector(process));
    } catch (Exception e) {
      StudioManager.getInstance().getStudioLogger().warn(getClass(), "create process failed", e);
      StudioUIManager.getInstance().getUI().showErrorMessage(e.getMessage(), "Can't Open " + runningTargetName());
    }
  }

  public static void createAndStartSession(@NotNull TerminalWidget terminal, @NotNull TtyConnector ttyConnector) {
    TerminalSession session = terminal.createTerminalSession(ttyConnector);
    session.start();
  }

  /**
   * openSession passes a null directory here.
   */
  protected abstract T createProcess(@Nullable String directory) throws ExecutionException;

  protected abstract TtyConnector createTtyConnector(T process);

  /**
   * Name of the TTYConnector
   *
   * @return name of TTYConnector
   */
  public abstract String runningTargetName();

  public void openSession(@NotNull TerminalWidget terminal) {
    openSessionInDirectory(terminal, null);
  }
}
