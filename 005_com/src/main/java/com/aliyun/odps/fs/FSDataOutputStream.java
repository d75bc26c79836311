package com.aliyun.odps.fs;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A data output stream over a file of the file system.
 */
public class FSDataOutputStream extends DataOutputStream {

  public FSDataOutputStream(OutputStream out) {
    super(new PositionCache(out));
  }

  public long getPos() {
    return ((PositionCache) out).position;
  }

  /** Counts the bytes written in a long, as the int count of DataOutputStream stops at 2 GiB. */
  private static class PositionCache extends FilterOutputStream {
    private long position;

    PositionCache(OutputStream out) {
      super(out);
    }

    @Override
    public void write(int b) throws IOException {
      out.write(b);
      position++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
      position += len;
    }
  }
}
