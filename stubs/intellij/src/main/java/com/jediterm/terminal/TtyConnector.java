// Stand-in for the jediterm class com.jediterm.terminal.TtyConnector (the terminal library bundled with
// IntelliJ's terminal plug-in; no matching Maven Central or Debian package), with the members 025_studio calls.
package com.jediterm.terminal;

import java.io.IOException;

/**
 * The link between a terminal and the process behind it: the terminal reads the process's output
 * and writes the user's input.
 */
public interface TtyConnector {
    int read(char[] buf, int offset, int length) throws IOException;

    void write(byte[] bytes) throws IOException;

    void write(String string) throws IOException;

    boolean isConnected();

    int waitFor() throws InterruptedException;

    void close();

    String getName();
}
