/*
 * Reads values written with a varint32 length prefix from the stream given to open. Each
 * deserialize reads the size, fills a reused buffer with exactly that many bytes and passes them
 * to the subclass's readFrom, which builds the value.
 */
package com.aliyun.odps.mapreduce.examples.protobuf;

import com.aliyun.odps.io.serializer.Deserializer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what ProtobufSerializer writes: a varint32 length prefix, then the payload, which
 * readFrom turns into a value.
 */
abstract class ProtobufDeserializer<T> implements Deserializer<T> {
    private InputStream in;
    private byte[] buf = new byte[4096];

    abstract T readFrom(byte[] buf, int off, int size) throws IOException;

    public void open(InputStream in) throws IOException {
        this.in = in;
    }

    public void close() throws IOException {
        in.close();
    }

    public T deserialize(T t) throws IOException {
        int size = readVarint32();
        // The buffer only grows, to twice the size asked for, and the next call overwrites it, so
        // readFrom must copy whatever it keeps.
        if (size > buf.length) {
            buf = new byte[size * 2];
        }
        int off = 0;
        // A read may return fewer bytes than asked for, so this loops; a stream that ends before
        // size bytes arrive gives an EOFException.
        while (off < size) {
            int n = in.read(buf, off, size - off);
            if (n < 0) {
                throw new EOFException("Truncated protobuf value");
            }
            off += n;
        }
        return readFrom(buf, 0, size);
    }

    private int readVarint32() throws IOException {
        int value = 0;
        // Takes seven bits per byte, low group first, for at most five bytes: the bytes 0x96, 0x01
        // give 22 | 1 << 7 = 150.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("Malformed varint32 length");
    }
}
