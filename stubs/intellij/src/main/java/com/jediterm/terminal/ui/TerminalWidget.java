// Stand-in for the jediterm class com.jediterm.terminal.ui.TerminalWidget (the terminal library bundled with IntelliJ's terminal
// plug-in; no matching Maven Central or Debian package), with the members 025_studio calls.
package com.jediterm.terminal.ui;

import com.jediterm.terminal.TtyConnector;

import javax.swing.JComponent;

/**
 * A component that shows terminal sessions.
 */
public interface TerminalWidget {
    TerminalSession createTerminalSession(TtyConnector ttyConnector);

    TerminalSession getCurrentSession();

    JComponent getComponent();
}
