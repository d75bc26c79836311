// Stand-in for the jediterm class com.jediterm.terminal.ui.TerminalSession (the terminal library bundled with IntelliJ's terminal
// plug-in; no matching Maven Central or Debian package), with the members 025_studio calls.
package com.jediterm.terminal.ui;

import com.jediterm.terminal.TtyConnector;

/**
 * A terminal bound to one process connection.
 */
public interface TerminalSession {
    void start();

    TtyConnector getTtyConnector();

    void close();
}
