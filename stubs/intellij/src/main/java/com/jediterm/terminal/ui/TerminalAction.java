// Stand-in for the jediterm class com.jediterm.terminal.ui.TerminalAction (the terminal library bundled with IntelliJ's terminal
// plug-in; no matching Maven Central or Debian package), with the members 025_studio calls.
package com.jediterm.terminal.ui;

import javax.swing.KeyStroke;
import java.awt.event.KeyEvent;
import java.util.function.Predicate;

/**
 * A named terminal command bound to key strokes.
 */
public class TerminalAction {
    private final String name;
    private final KeyStroke[] keyStrokes;
    private final Predicate<KeyEvent> runnable;

    public TerminalAction(String name, KeyStroke[] keyStrokes, Predicate<KeyEvent> runnable) {
        this.name = name;
        this.keyStrokes = keyStrokes;
        this.runnable = runnable;
    }

    public String getName() {
        return name;
    }

    public KeyStroke[] getKeyStrokes() {
        return keyStrokes;
    }

    public boolean perform(KeyEvent e) {
        return runnable.test(e);
    }
}
