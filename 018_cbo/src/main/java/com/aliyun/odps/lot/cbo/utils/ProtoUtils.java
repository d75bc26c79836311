/*
 * Protobuf read and write helpers. Parsing consumes the input stream through a builder with a
 * raised nesting limit; writing is followed by a flush.
 */
package com.aliyun.odps.lot.cbo.utils;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProtoUtils {

  public static <T extends Message> T parsePb(InputStream in, Message.Builder builder) throws IOException {
    CodedInputStream codedInputStream  = CodedInputStream.newInstance(in);
    // Raised well above protobuf's default nesting limit so deeply nested messages can still be
    // parsed.
    codedInputStream.setRecursionLimit(4096);
    return (T) builder.mergeFrom(codedInputStream).build();
  }

  public static void writePb(OutputStream out, Message msg) throws IOException {
    msg.writeTo(out);
    out.flush();
  }

}
