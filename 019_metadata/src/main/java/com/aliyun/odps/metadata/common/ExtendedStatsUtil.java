/*
 * Converts ExtendedStats objects to and from JSON with Gson, storing the column statistics byte
 * values as Base64 text. Serializing deep-copies the input, Base64-encodes each table-level and
 * partition-level stats value, then writes each buffer's backing array as a UTF-8 string. Parsing
 * reverses this by reading the string back into a buffer and Base64-decoding it. It also generates
 * random column ids.
 */
package com.aliyun.odps.metadata.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

import org.apache.hadoop.hive.metastore.api.ColumnStatsRecord;
import org.apache.hadoop.hive.metastore.api.ColumnStatsValue;
import org.apache.hadoop.hive.metastore.api.ExtendedStats;

public class ExtendedStatsUtil {
    public static ExtendedStats fromJsonString(String extendedStatsString) {
        // For a null or empty string Gson returns null, which is passed back unchanged.
        ExtendedStats extendedStats = getGson().fromJson(extendedStatsString, ExtendedStats.class);
        if (extendedStats != null) {
            if (extendedStats.tblColumnStatsValue != null) {
                for (ColumnStatsValue value : extendedStats.tblColumnStatsValue) {
                    // Each buffer in the freshly parsed object is replaced in place; a null value
                    // stays null.
                    value.value = decodeStatsData(value.value);
                }
            }
            if (extendedStats.ptColumnStats != null) {
                for (ColumnStatsRecord r : extendedStats.ptColumnStats) {
                    if (r.values != null) {
                        for (ColumnStatsValue value : r.values) {
                            value.value = decodeStatsData(value.value);
                        }
                    }
                }
            }
        }

        return extendedStats;
    }

    public static String toJsonString(ExtendedStats extendedStatsOriginal) {
        // The argument must not be null, since deepCopy is called on it directly. Encoding the
        // copy in place leaves the caller's object untouched.
        ExtendedStats extendedStats = extendedStatsOriginal.deepCopy();

        if (extendedStats != null) {
            if (extendedStats.tblColumnStatsValue != null) {
                for (ColumnStatsValue value : extendedStats.tblColumnStatsValue) {
                    value.value = encodeStatsData(value.value);
                }
            }
            if (extendedStats.ptColumnStats != null) {
                for (ColumnStatsRecord r : extendedStats.ptColumnStats) {
                    if (r.values != null) {
                        for (ColumnStatsValue value : r.values) {
                            value.value = encodeStatsData(value.value);
                        }
                    }
                }
            }
        }
        return getGson().toJson(extendedStats);
    }

    public static String GenColumnId() {
        // Example: a canonical 36-character UUID becomes 32 lowercase hex characters once its four
        // hyphens are removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A new Gson is built on every call. The hierarchy adapter covers ByteBuffer and its
     * subclasses, including the heap buffers that Base64 returns.
     */
    private static Gson getGson() {
        return (new GsonBuilder()).registerTypeHierarchyAdapter(ByteBuffer.class, new TypeAdapter<ByteBuffer>() {
            @Override
            public void write(JsonWriter out, ByteBuffer value) throws IOException {
                // Buffers without an accessible backing array, such as direct buffers, are written
                // as JSON null. Base64 output is plain ASCII, so the UTF-8 conversion leaves it
                // unchanged.
                if (value == null || !value.hasArray()) {
                    out.nullValue();
                } else {
                    out.value(new String(value.array(), "UTF-8"));
                }
            }

            @Override
            public ByteBuffer read(JsonReader in) throws IOException {
                // Wraps the JSON string's UTF-8 bytes in a new heap buffer, which decodeStatsData
                // then turns back into raw bytes.
                return ByteBuffer.wrap(in.nextString()
                        .getBytes("UTF-8"));
            }
        }).create();
    }

    /**
     * Decoding consumes the input buffer, advancing its position to its limit, and returns a new
     * buffer.
     */
    public static ByteBuffer decodeStatsData(ByteBuffer statsData) {
        return statsData == null ? null : Base64.getDecoder()
                .decode(statsData);
    }

    /**
     * Example: the three bytes of "abc" encode to the four bytes "YWJj"; every 3 input bytes
     * become 4 output bytes.
     */
    public static ByteBuffer encodeStatsData(ByteBuffer statsData) {
        return statsData == null ? null : Base64.getEncoder()
                .encode(statsData);
    }
}
