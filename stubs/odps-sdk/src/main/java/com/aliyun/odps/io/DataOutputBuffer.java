/* Stand-in for the service SDK's DataOutputBuffer: a DataOutputStream over a growing byte array. */
package com.aliyun.odps.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class DataOutputBuffer extends DataOutputStream {

  private static class Buffer extends ByteArrayOutputStream {
    byte[] data() {
      return buf;
    }
  }

  private final Buffer buffer;

  public DataOutputBuffer() {
    this(new Buffer());
  }

  private DataOutputBuffer(Buffer buffer) {
    super(buffer);
    this.buffer = buffer;
  }

  public byte[] getData() {
    return buffer.data();
  }

  public int getLength() {
    return buffer.size();
  }

  public DataOutputBuffer reset() {
    this.written = 0;
    buffer.reset();
    return this;
  }
}
