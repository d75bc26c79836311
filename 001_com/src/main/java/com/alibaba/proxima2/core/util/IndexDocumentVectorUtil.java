/*
 * Reads packed result records from a byte array. Each record is a 12-byte block: an 8-byte long
 * key followed by a 4-byte float score, in native byte order. The caller calls next to advance and
 * then reads getKey and getScore.
 */
package com.alibaba.proxima2.core.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IndexDocumentVectorUtil {
    public static class Iterator implements java.util.Iterator<Void> {
        private ByteBuffer bb;

        private long key;
        private float score;
        public long getKey() { return key; }
        public float getScore() { return score; }

        public Iterator(byte[] value) {
            // A 30-byte array is rejected, since 30 is not a multiple of 12; an empty array passes
            // and yields no records.
            if (value.length % SINGLE_SIZE != 0) {
                throw new RuntimeException(String.format(
                        "Value size[%d] not dividable by SINGLE_SIZE[%d]",
                        value.length, SINGLE_SIZE));
            }
            // Uses native order so the bytes match what native code wrote in memory.
            bb = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
        }

        @Override
        public boolean hasNext() {
            return bb.hasRemaining();
        }

        @Override
        public Void next() {
            // Fills the key and score fields in place and returns null. A 36-byte array gives
            // three calls before hasNext turns false.
            key = bb.getLong();
            score = bb.getFloat();

            return null;
        }
    }

    public static Iterator parse(byte[] value) {
        return new Iterator(value);
    }

    public static byte[] allocateBuffer(long indexDocumentCount) {
        // The byte count is computed as a long and then cast to int; for example, 5 documents give
        // 60 bytes.
        return new byte[(int)(indexDocumentCount * SINGLE_SIZE)];
    }

    public static final int SINGLE_SIZE = Long.BYTES + Float.BYTES;
}
