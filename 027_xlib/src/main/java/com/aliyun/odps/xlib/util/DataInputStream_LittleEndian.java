/*
 * Wraps a DataInputStream, which reads big-endian, and swaps the bytes of each int and long it
 * returns; doubles go through the swapped long, and single bytes need no swap.
 */
package com.aliyun.odps.xlib.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the little-endian binary numbers the server's result files hold. */
public class DataInputStream_LittleEndian {

    private final DataInputStream in;

    public DataInputStream_LittleEndian(InputStream in) {
        this.in = new DataInputStream(in);
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public int readInt() throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    public long readLong() throws IOException {
        return Long.reverseBytes(in.readLong());
    }

    /**
     * The eight bytes are swapped as a long first, then taken as IEEE 754 bits.
     */
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
