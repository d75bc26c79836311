/*
 * Lets protobuf Message and ByteString values serve as job keys and values by wrapping them in the
 * framework's Serialization interface. accept admits both kinds. getSerializer and getDeserializer
 * then choose an implementation by whether the class is a Message. Each implementation supplies
 * only the type-specific size, write or read step, and ProtobufSerializer and ProtobufDeserializer
 * do the buffering around it. For Message reading, the class's static PARSER field is used when
 * the class declares one; otherwise a builder from its static newBuilder method is used.
 */
package com.aliyun.odps.mapreduce.examples.protobuf;

import com.aliyun.odps.io.serializer.Deserializer;
import com.aliyun.odps.io.serializer.Serialization;
import com.aliyun.odps.io.serializer.Serializer;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import java.io.IOException;

public class ProtobufSerialization<T> implements Serialization<T> {
    @Override
    public boolean accept(Class<?> cls) {
        return Message.class.isAssignableFrom(cls) || ByteString.class.isAssignableFrom(cls);
    }

    @Override
    public Serializer getSerializer(final Class<T> cls) {
        // Every class that is not a Message gets the ByteString serializer, so this branch relies
        // on accept having admitted only the two supported kinds.
        if (Message.class.isAssignableFrom(cls)) {
            return newMessageDeserializer(cls);
        } else {
            return newByteStringSerializer(cls);
        }
    }

    private Serializer newMessageDeserializer(final Class<T> cls) {
        return new ProtobufSerializer<Message>() {
            int getSize(Message value) {
                return value.getSerializedSize();
            }

            void writeTo(Message value, byte[] buf, int off, int size) throws IOException {
                // The coded stream is bounded to exactly size bytes starting at off, which is the
                // region ProtobufSerializer reserved right after the length prefix.
                value.writeTo(CodedOutputStream.newInstance(buf, off, size));
            }
        };
    }

    private Serializer newByteStringSerializer(final Class<T> cls) {
        return new ProtobufSerializer<ByteString>() {
            int getSize(ByteString value) {
                return value.size();
            }

            void writeTo(ByteString value, byte[] buf, int off, int size) throws IOException {
                // This copies all value.size() bytes starting at off. The size argument is not
                // needed because getSize already returned that same count.
                value.copyTo(buf, off);
            }
        };
    }

    @Override
    public Deserializer getDeserializer(Class<T> cls) {
        if (Message.class.isAssignableFrom(cls)) {
            // The check is a reflective field lookup, and any exception it throws, such as a
            // missing field, is taken to mean there is no parser.
            boolean hasParser = checkHasParser(cls);
            if (hasParser) {
                return newParserMessageDeserializer(cls);
            } else {
                return newBuilderMessageDeserializer(cls);
            }
        } else {
            return newByteStringDeserializer();
        }
    }

    private boolean checkHasParser(Class<T> cls) {
        try {
            cls.getDeclaredField("PARSER");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private Deserializer newParserMessageDeserializer(Class<T> cls) {
        return new ProtobufDeserializer<T>() {
            private Parser<T> parser;

            // init runs right after construction, so the parser is resolved once per deserializer
            // and the object can be returned in one expression. A reflection failure surfaces at
            // creation time as an unchecked RuntimeException.
            private ProtobufDeserializer<T> init(Class<T> cls) {
                try {
                    parser = (Parser<T>)cls.getField("PARSER").get(null);
                    return this;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            T readFrom(byte[] buf, int off, int size) throws IOException {
                return parser.parseFrom(buf, off, size);
            }
        }.init(cls);
    }

    private Deserializer newBuilderMessageDeserializer(Class<T> cls) {
        return new ProtobufDeserializer<T>() {
            private Message.Builder builder;

            private ProtobufDeserializer<T> init(Class<T> cls) {
                try {
                    // newBuilder is called once here, and readFrom reuses the resulting builder
                    // for every record.
                    builder = (Message.Builder)cls.getMethod("newBuilder").invoke(null, null);
                    return this;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            T readFrom(byte[] buf, int off, int size) throws IOException {
                // The same builder is cleared before each mergeFrom, so fields parsed from earlier
                // records do not carry over into the new one.
                return (T)builder.clear().mergeFrom(buf, off, size).build();
            }
        }.init(cls);
    }

    private Deserializer newByteStringDeserializer() {
        return new ProtobufDeserializer<ByteString>() {
            @Override
            ByteString readFrom(byte[] buf, int off, int size) throws IOException {
                // copyFrom makes its own copy of the bytes, so the returned value does not change
                // if the caller later reuses buf.
                return ByteString.copyFrom(buf, off, size);
            }
        };
    }
}
