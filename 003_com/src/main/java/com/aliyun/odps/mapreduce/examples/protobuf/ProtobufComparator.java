/*
 * Orders protobuf keys, given as messages or ByteStrings, by their serialized bytes compared
 * unsigned and lexicographically. The raw compare skips the varint32 length prefix on each side,
 * copies the remaining bytes into a ByteString and passes both to the object compare, so the raw
 * and object forms sort alike.
 */
package com.aliyun.odps.mapreduce.examples.protobuf;

import com.aliyun.odps.io.RawComparator;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

/**
 * Orders protobuf keys (messages or ByteStrings) by their serialized bytes, unsigned and
 * lexicographically; in serialized form, after ProtobufSerializer's varint32 length prefix.
 */
public class ProtobufComparator implements RawComparator<Object> {

    @Override
    public int compare(Object a, Object b) {
        return ByteString.unsignedLexicographicalComparator().compare(bytes(a), bytes(b));
    }

    private static ByteString bytes(Object o) {
        return o instanceof Message ? ((Message) o).toByteString() : (ByteString) o;
    }

    @Override
    public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
        int p1 = prefixLength(b1, s1);
        int p2 = prefixLength(b2, s2);
        return compare(ByteString.copyFrom(b1, s1 + p1, l1 - p1),
                       ByteString.copyFrom(b2, s2 + p2, l2 - p2));
    }

    /**
     * Counts the bytes up to and including the first one whose 0x80 continuation bit is clear; the
     * bytes 0xAC, 0x02 give 2.
     */
    private static int prefixLength(byte[] b, int s) {
        int n = 1;
        while ((b[s + n - 1] & 0x80) != 0) {
            n++;
        }
        return n;
    }
}
