/* Stand-in for the service SDK's input stream of a volume file. */
package com.aliyun.odps.volume;

import java.io.DataInputStream;
import java.io.InputStream;

public class FSDataInputStream extends DataInputStream {
  public FSDataInputStream(InputStream in) {
    super(in);
  }
}
