package com.aliyun.odps.fs;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * A data output stream over a file of the file system.
 */
public class FSDataOutputStream extends DataOutputStream {

  public FSDataOutputStream(OutputStream out) {
    super(out);
  }

  /**
   * Counts bytes written through this stream, not the offset in the file. DataOutputStream.size
   * stops at Integer.MAX_VALUE.
   */
  public long getPos() {
    return size();
  }
}
