/*
 * Buffers written text and passes it to an IPrinter one complete line at a time. print, println
 * and write(byte[], int, int) append to a shared StringBuilder, then tryPrintFromBuffer offers
 * each newline-terminated prefix to the printer. A line the printer refuses (false) stays buffered
 * and is offered again on the next write, and text without a newline waits. The public writing
 * methods synchronize on the stream.
 */
package com.aliyun.odps.studio.debugger;

import com.aliyun.odps.debugger.IPrinter;

import java.io.IOException;
import java.io.OutputStream;

public class CachedOutputStream extends OutputStream {

    private IPrinter printer;
    private StringBuilder builder = new StringBuilder();
    public CachedOutputStream(IPrinter printer) {
        this.printer = printer;
    }

    public synchronized void println(String s) {
        builder.append(s);
        builder.append("\n");
        tryPrintFromBuffer();
    }

    public synchronized void print(String s) {
        builder.append(s);
        tryPrintFromBuffer();
    }

    /**
     * Stops at the first refusal so later lines are never printed ahead of an earlier one.
     */
    private synchronized void tryPrintFromBuffer() {
        boolean continueTry = true;
        while (continueTry && builder.indexOf("\n") >= 0) {
            int newlinePos = builder.indexOf("\n");
            continueTry = printer.print(builder.substring(0, newlinePos + 1));
            if (continueTry) {
                builder.delete(0, newlinePos + 1);
            }
        }
    }

    @Override
    @Deprecated
    public void write(int b) {
        throw new RuntimeException("CacheOutputStream: write(int b) should not be called, use write(b[], off, len) instead");
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0 ||
                off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        // The bytes are decoded with the platform default charset before buffering.
        print(new String(b, off, len));
    }
}
