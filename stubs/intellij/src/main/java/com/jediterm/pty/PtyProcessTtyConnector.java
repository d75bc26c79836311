// Stand-in for the jediterm class com.jediterm.pty.PtyProcessTtyConnector (the terminal library bundled with
// IntelliJ's terminal plug-in; no matching Maven Central or Debian package), with the members 025_studio calls.
// The process itself is pty4j's (Maven Central).
package com.jediterm.pty;

import com.jediterm.terminal.TtyConnector;
import com.pty4j.PtyProcess;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A terminal connection to a process started in a pseudo terminal: output is decoded and input
 * encoded in the given charset.
 */
public class PtyProcessTtyConnector implements TtyConnector {
    private final PtyProcess process;
    private final Charset charset;
    private final InputStreamReader reader;
    private final OutputStream output;

    public PtyProcessTtyConnector(PtyProcess process, Charset charset) {
        this.process = process;
        this.charset = charset;
        this.reader = new InputStreamReader(process.getInputStream(), charset);
        this.output = process.getOutputStream();
    }

    @Override
    public int read(char[] buf, int offset, int length) throws IOException {
        return reader.read(buf, offset, length);
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        output.write(bytes);
        output.flush();
    }

    @Override
    public void write(String string) throws IOException {
        write(string.getBytes(charset));
    }

    @Override
    public boolean isConnected() {
        return process.isAlive();
    }

    @Override
    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    @Override
    public void close() {
        process.destroy();
    }

    @Override
    public String getName() {
        return "Local";
    }
}
