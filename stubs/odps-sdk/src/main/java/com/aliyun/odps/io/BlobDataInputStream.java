/* Stand-in for the old MapReduce API's stream over a blob column value. */
package com.aliyun.odps.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class BlobDataInputStream extends DataInputStream {

  public BlobDataInputStream(byte[] data) {
    super(new ByteArrayInputStream(data));
  }
}
