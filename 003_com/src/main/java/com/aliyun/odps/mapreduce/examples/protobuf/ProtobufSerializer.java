/*
 * Frames each value as a varint32 length prefix followed by its bytes and writes the frame to the
 * stream passed to open. Subclasses supply only the byte size and the raw write. The scratch
 * buffer is reused across serialize calls and grows but never shrinks.
 */
package com.aliyun.odps.mapreduce.examples.protobuf;

import com.aliyun.odps.io.serializer.Serializer;

import java.io.IOException;
import java.io.OutputStream;

abstract class ProtobufSerializer<T> implements Serializer<T> {
    private OutputStream out;
    private int capacity = 4096;
    private byte[] buf = new byte[capacity];

    abstract int getSize(T value);
    abstract void writeTo(T value, byte[] buf, int off, int size) throws IOException;

    public void open(OutputStream out) throws IOException {
        this.out = out;
    }

    public void close() throws IOException {
        out.close();
    }

    public void serialize(T value) throws IOException {
        int size = getSize(value);
        // A varint32 takes at most 5 bytes, hence the +5. On growth the need is doubled, so a
        // 5000-byte value sets capacity to 10010.
        if (size + 5 > capacity) {
            capacity = (size + 5) * 2;
            buf = new byte[capacity];
        }

        final int off = writeVarint32(size, buf);
        writeTo(value, buf, off, size);
        out.write(buf, 0, off + size);
    }

    /**
     * Emits 7 bits per byte, low bits first, with the high bit set on every byte but the last. For
     * example, 300 becomes 0xAC 0x02 and the method returns 2, the offset where the payload
     * starts.
     */
    private static int writeVarint32(int value, byte[] buf) throws IOException {
        int off = 0;
        while(true) {
            if ((value & ~0x7F) == 0) {
                buf[off++] = (byte)value;
                return off;
            } else {
                buf[off++] = (byte)((value & 0x7F) | 0x80);
                value >>>= 7;
            }
        }
    }
}
