/* Stand-in for the service SDK's DataInputBuffer: a DataInputStream over a byte range that can be reset. */
package com.aliyun.odps.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class DataInputBuffer extends DataInputStream {

  private static class Buffer extends ByteArrayInputStream {
    Buffer() {
      super(new byte[0]);
    }

    void reset(byte[] input, int start, int length) {
      this.buf = input;
      this.count = start + length;
      this.mark = start;
      this.pos = start;
    }

    int position() {
      return pos;
    }
  }

  private final Buffer buffer;

  public DataInputBuffer() {
    this(new Buffer());
  }

  private DataInputBuffer(Buffer buffer) {
    super(buffer);
    this.buffer = buffer;
  }

  public void reset(byte[] input, int length) {
    buffer.reset(input, 0, length);
  }

  public void reset(byte[] input, int start, int length) {
    buffer.reset(input, start, length);
  }

  public int getPosition() {
    return buffer.position();
  }
}
